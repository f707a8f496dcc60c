/*
 * Edits a percentage with a slider in a dialog. When the dialog opens, the current value is parsed
 * from the summary text and the slider is placed there. The label and the pending value follow the
 * slider. Only an OK close writes the new summary and the persisted int. Because the next dialog
 * reads the summary back, the summary and the stored value have to stay in step.
 */
package com.selrevel.weekcalfree.widgets.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;

public class SliderPreference extends DialogPreference {
	private SliderPreference _self = this;
	private String _opacityTitle = "";
	/**
	 * Pending slider value; stays unsaved until onDialogClosed gets a positive result.
	 */
	private int _progress = 0;

	public SliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setDialogLayoutResource(R.layout.dialog_slider);
		this.setPositiveButtonText(android.R.string.ok);
		this.setNegativeButtonText(android.R.string.cancel);

		this.setDialogIcon(null);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onBindDialogView(View view) {
		_opacityTitle = this.getTitle().toString();
		final TextView textView = (TextView)view.findViewById(R.id.widget_settings_slider_textview);
		textView.setText(this.getSummary().toString());
		SeekBar seekBar = (SeekBar)view.findViewById(R.id.widget_settings_slider_seekbar);
		// The summary must be an integer with an optional "%", such as "75%" giving 75; any other
		// text makes parseInt throw.
		seekBar.setProgress(Integer.parseInt(this.getSummary().toString().replace("%", "")));
		_progress = seekBar.getProgress();
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				textView.setText(progress + "%");
				// The moved value is kept here and stored only when the dialog closes with OK.
				_progress = progress;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			this.getPersistedInt(100);
			// Summary and stored int are written together, so reopening the dialog starts from the
			// value just saved.
			_self.setSummary(_progress + "%");
			_self.persistInt(_progress);
		}
		super.onDialogClosed(positiveResult);
	}
}
