/*
 * Stand-in for the colour picker library's preference (net.margaritov.preference.colorpicker.ColorPickerPreference)
 * in the form the app uses, with setVisibility and getColor. A tap opens the ColorPickerDialog; a
 * picked colour becomes the preference's colour and goes to the change listener (and is stored only
 * if the listener accepts it); closing the dialog without a pick calls the listener with null. The
 * row shows the colour in a swatch.
 */
package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ColorPickerPreference extends Preference implements ColorPickerDialog.OnColorChangedListener {
	private int _color = Color.BLACK;
	private int _visibility = View.VISIBLE;

	public ColorPickerPreference(Context context) {
		super(context);
	}

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getColor(index, Color.BLACK);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		_color = restorePersistedValue ? getPersistedInt(_color) : (Integer) defaultValue;
	}

	/** A GONE row is an empty view without height: a list gives every row it holds its full height. */
	@Override
	public View getView(View convertView, ViewGroup parent) {
		if (_visibility == View.GONE)
			return new View(getContext());
		return super.getView(convertView instanceof ViewGroup ? convertView : null, parent);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		view.setVisibility(_visibility);
		ViewGroup widgetFrame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
		if (widgetFrame != null) {
			int size = (int) (31 * getContext().getResources().getDisplayMetrics().density);
			View swatch = new View(getContext());
			swatch.setBackgroundColor(_color);
			widgetFrame.removeAllViews();
			widgetFrame.addView(swatch, new ViewGroup.LayoutParams(size, size));
			widgetFrame.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onClick() {
		new ColorPickerDialog(getContext(), _color, this).show();
	}

	public void onColorChanged(int color) {
		_color = color;
		if (callChangeListener(color))
			persistInt(color);
		notifyChanged();
	}

	public void onNoColorChange() {
		callChangeListener(null);
	}

	public void setVisibility(int visibility) {
		_visibility = visibility;
		notifyChanged();
	}

	public int getColor() {
		return _color;
	}
}
