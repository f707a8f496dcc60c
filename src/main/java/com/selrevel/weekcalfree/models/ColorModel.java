package com.selrevel.weekcalfree.models;

import android.content.Context;

import com.selrevel.weekcalfree.R;

/**
 * This color model holds a color with an optional name and can convert
 * that color to a note string.
 */

public class ColorModel {

	public String name;
	public int color;
	public boolean customColor;

	public static final String COLOR_AS_NOTE_PREFIX = "[!";
	public static final String COLOR_AS_NOTE_POSTFIX = "!]";

	public ColorModel() {
		customColor = true;
	}

	/**
	 * The color stays 0 here and customColor is false, so callers must check customColor before
	 * using color.
	 */
	public static ColorModel defaultCalendarColor(Context context) {
		ColorModel model = new ColorModel();
		model.customColor = false;
		model.name = context.getString(R.string.color_default_calendar);
		return model;
	}

	public static ColorModel customColorModel(Context context, int color) {
		ColorModel model = new ColorModel();
		model.customColor = true;
		model.color = color;
		model.name = context.getString(R.string.custom_color);
		return model;
	}

	public static ColorModel createColor(int aColor) {
		return createColor(aColor, null);
	}

	public static ColorModel createColor(int aColor, String aName) {
		// customColor stays true from the no-argument constructor.
		ColorModel model = new ColorModel();
		model.color = aColor;
		model.name = aName;
		return model;
	}

	/**
	 * Generate a string of this color in the following format:
	 * [!{hexadecimal value}!]
	 * 
	 * This string starts with COLOR_AS_NOTE_PREFIX and ends with
	 * COLOR_AS_NOTE_POSTFIX
	 * 
	 * @return A String representing this color
	 */
	public String getColorAsNote() {
		// The mask drops the alpha byte and %06X pads to six uppercase digits, so 0xFF00A0FF
		// becomes "[!00A0FF!]".
		String hexColor = String.format("%06X", (0xFFFFFF & color));
		return COLOR_AS_NOTE_PREFIX + hexColor + COLOR_AS_NOTE_POSTFIX;
	}

}
