/*
 * Stand-in for the colour picker library's dialog (net.margaritov.preference.colorpicker.ColorPickerDialog),
 * built in code: the old and the new colour side by side over a red, a green and a blue slider. OK
 * hands the new (opaque) colour to the listener; closing it any other way tells the listener that
 * nothing changed.
 */
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog extends AlertDialog {

	public interface OnColorChangedListener {
		void onColorChanged(int color);
		void onNoColorChange();
	}

	private OnColorChangedListener _listener;
	private int _color;
	private boolean _picked;

	public ColorPickerDialog(Context context, int initialColor, OnColorChangedListener listener) {
		super(context);
		_listener = listener;
		_color = initialColor | 0xFF000000;
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		LinearLayout panels = new LinearLayout(context);
		View oldPanel = new View(context);
		oldPanel.setBackgroundColor(_color);
		final View newPanel = new View(context);
		newPanel.setBackgroundColor(_color);
		panels.addView(oldPanel, new LinearLayout.LayoutParams(0, padding * 3, 1));
		panels.addView(newPanel, new LinearLayout.LayoutParams(0, padding * 3, 1));
		layout.addView(panels);

		// one slider per channel: red (bits 16-23), green (8-15), blue (0-7)
		for (int shift = 16; shift >= 0; shift -= 8) {
			final int channel = shift;
			SeekBar slider = new SeekBar(context);
			slider.setMax(255);
			slider.setProgress((_color >> channel) & 0xFF);
			slider.setProgressTintList(ColorStateList.valueOf(0xFF000000 | (0xFF << channel)));
			slider.setThumbTintList(ColorStateList.valueOf(0xFF000000 | (0xFF << channel)));
			slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					_color = (_color & ~(0xFF << channel)) | (progress << channel);
					newPanel.setBackgroundColor(_color);
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			layout.addView(slider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		setView(layout);

		setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), (dialog, which) -> {
			_picked = true;
			if (_listener != null)
				_listener.onColorChanged(_color);
		});
		setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener) null);
		setOnDismissListener(dialog -> {
			if (!_picked && _listener != null)
				_listener.onNoColorChange();
		});
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		_listener = listener;
	}
}
