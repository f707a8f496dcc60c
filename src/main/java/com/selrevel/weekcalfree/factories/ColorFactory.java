package com.selrevel.weekcalfree.factories;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.Localization;
import com.selrevel.weekcalfree.helpers.PreferenceHelper;
import com.selrevel.weekcalfree.models.AutoModel;
import com.selrevel.weekcalfree.models.ColorModel;
import com.telnetro.providers.calendars.ESCalendarEvent;

import java.util.ArrayList;
import java.util.Random;

/**
 * Builds the color palette and works out an event's displayed color. A color can be stored in the
 * event description as a 10-character prefix: "[!", six hex digits, "!]".
 */
public class ColorFactory {
	private ArrayList<ColorModel> _colors = null;
	private Context _context = null;
	/**
	 * Shared by all instances and null until loadAutoColors runs. getColorForEvent iterates it
	 * without a null check, so loadAutoColors must be called before events without a native color
	 * are resolved.
	 */
	private static ArrayList<AutoModel> _autoColorModels = null;
	
	public ColorFactory(Context context) {
		_context = context;
	}
	
	public static void loadAutoColors(Context context) {
		TemplateFactory tf = new TemplateFactory(context);
		_autoColorModels = tf.getAutos("color");  
	}
	
	/**
	 * Get all possible colors for the color picker and such
	 * Color list order: default, darkblue, blue, darkgreen, green, darkred, red,
	 * orange, yellow, purple, pink, anthracite, gray, lightgray
	 * @return ArrayList<ColorModel>
	 */
	public ArrayList<ColorModel> getColors() {
		// Built once per instance and then reused. Index 0 is always the default calendar color,
		// which getRandomColor relies on.
		if(_colors == null || _colors.size() == 0) {
			_colors = new ArrayList<ColorModel>();
			_colors.add(ColorModel.defaultCalendarColor(_context));
			_colors.add(ColorModel.createColor(Color.parseColor("#287dc5"), _context.getString(R.string.color_darkblue))); // darker blue
			_colors.add(ColorModel.createColor(Color.parseColor("#26B3E6"), _context.getString(R.string.color_blue))); // lighter blue
			_colors.add(ColorModel.createColor(Color.parseColor("#649900"), _context.getString(R.string.color_darkgreen))); // darker green
			_colors.add(ColorModel.createColor(Color.parseColor("#97CD00"), _context.getString(R.string.color_green))); // lighter green
			_colors.add(ColorModel.createColor(Color.parseColor("#BA0000"), _context.getString(R.string.color_darkred))); // darker red
			_colors.add(ColorModel.createColor(Color.parseColor("#FF2715"), _context.getString(R.string.color_red)));
			_colors.add(ColorModel.createColor(Color.parseColor("#FF8700"), _context.getString(R.string.color_orange)));
			_colors.add(ColorModel.createColor(Color.parseColor("#FFBB14"), _context.getString(R.string.color_yellow)));
			_colors.add(ColorModel.createColor(Color.parseColor("#9927CE"), _context.getString(R.string.color_purple)));
			_colors.add(ColorModel.createColor(Color.parseColor("#f600ff"), _context.getString(R.string.color_pink)));
			_colors.add(ColorModel.createColor(Color.parseColor("#545454"), _context.getString(R.string.color_anthracite)));
			_colors.add(ColorModel.createColor(Color.parseColor("#989898"), _context.getString(R.string.color_gray)));
			_colors.add(ColorModel.createColor(Color.parseColor("#BBBBBB"), _context.getString(R.string.color_lightgray)));
		}
		
		return _colors;
	}
	
	
	/**
	 * An unknown color is not an error: it gets a new model labelled as a custom color, and that
	 * model is not added to the palette.
	 */
	public ColorModel getColorModelByColor(int color) {
		ColorModel retModel = null;  
		for(ColorModel model : getColors()) {
			if(model.color == color) {
				retModel = model;
				break;
			}
		}
		
		if(retModel == null) {
			if(_context == null) {
				_context = Globals.mainActivity;
			}
			retModel = ColorModel.createColor(color, _context.getString(R.string.custom_color));
		}
		
		return retModel;
	}
	
	
	public ColorModel getRandomColor(boolean removeFirstOccurence) {
		Random  randInt = new Random();
		ArrayList<ColorModel> colors = getColors();
		int b = 0;
		// Redraws until the index is not 0, which skips the default color. The palette always has
		// 14 entries, so the loop ends.
		do {
			b = randInt.nextInt(colors.size());
		} while(removeFirstOccurence && b == 0);
		return colors.get(b);
	}
	
	
	/**
	 * A null description is treated as empty. A leading marker is removed, e.g. "[!FF2715!]Lunch"
	 * becomes "Lunch". When addColor is set and color sync applies, the event's own color is put
	 * back as a fresh marker.
	 */
	public static String getColorizedEventDescription(ESCalendarEvent event, boolean addColor) {
		String colorKey = "[!";
		int colorLength = 6;
		int totalLength = colorKey.length() + colorLength + "!]".length();
		
		String descrWithoutColor = "";
		if (event.description == null) {
			descrWithoutColor = ""; 
		} else {
			descrWithoutColor = event.description;
		}
		
		// Only the two delimiters are checked, so any six characters between them are stripped.
		if(descrWithoutColor.length() >= totalLength 
				&& descrWithoutColor.substring(0, colorKey.length()).equals(colorKey)
				&& descrWithoutColor.substring(colorKey.length() + colorLength, totalLength).equals("!]")) {
			if(descrWithoutColor.length() == totalLength) {
				descrWithoutColor = "";
			}
			else {
				descrWithoutColor = descrWithoutColor.substring(totalLength);
			}
		}
		
		// the color hint is stripped from the description above;
		// it is put back in front only when color synchronization is enabled
		// or on all versions before ICS
        if(addColor && event.hasColor() && (PreferenceHelper.getShouldSynchronizeColors() || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)) { 
        	// always ignore autocolor if we want to save (export) the color
        	int color = getColorForEvent(event);
        	if(addColor) {
        		color = event.getColor();
        	}
        	ColorModel colorModel = ColorModel.createColor(color);
    		descrWithoutColor = colorModel.getColorAsNote() + descrWithoutColor;
        }
        
        return descrWithoutColor;
	}
	
	
	/**
	 * Takes the event and returns the correct color, which is either it's original default color or the autocolor setting
	 * @param event
	 * @return
	 */
	public static int getColorForEvent(ESCalendarEvent event) {
		return getColorForEvent(event, false);
	}
	
	/**
	 * Takes the event and returns the correct color, which is either it's original default color or the autocolor setting
	 * 
	 * Logic: we start with the native event color. If the event has no color and autocolors are not ignored,
	 * the first matching autocolor rule decides the color. Otherwise the hidden color pattern
	 * stored inside the description overrides the native color when color synchronization applies.
	 * 
	 * @param event ESCalendarEvent
	 * @param ignoreAutoColors Boolean True if Autocolors should not be used, false if autocolors should be used
	 * @return integer the color value
	 */
	public static int getColorForEvent(ESCalendarEvent event, boolean ignoreAutoColors) {
		int newColor = event.getColor();
		
		if(!ignoreAutoColors && !event.hasColor()) { // auto coloring rules should only be applied, when there is no event color set
			// Rules are tried in database order and the first match wins. "availability" needs an
			// exact number match and is never matched against a text; an unrecognized "when"
			// value searches the title.
			for(AutoModel am : _autoColorModels) {
				String find = event.title; // when
				if(am.when.equals("note")) {
					find = event.description;
				}
				else if(am.when.equals("location")) {
					find = event.location;
				}
				else if(am.when.equals("organizer")) {
					find = event.organizer;
				}
				else if(am.when.equals("availability")) {
					if(event.availability == Integer.parseInt(am.contains)) {
						return Integer.parseInt(am.value);
					}
					continue;
				}
				
				// Null or empty fields never match. Other fields match by case-insensitive
				// substring in the app locale.
				if (find != null // non-null, non-empty search-string
						&& find.length() > 0
						&& find.toLowerCase(Localization
								.getLocale()).indexOf(
										am.contains.toLowerCase(Localization
												.getLocale())) > -1) {
					// set the specified color
					
					return Integer.parseInt(am.value);
				}
			}		
		}
          
		String colorKey = "[!";
		int colorLength = 6;
		int totalLength = colorKey.length() + colorLength + "!]".length();
		
		String descr = event.description;
        if(descr == null) {
        	descr = "";
        }
        // The marker overrides the native color only when sync is enabled or before ICS.
        // Color.parseColor throws IllegalArgumentException if the six characters are not valid
        // hex, and the native color is then kept.
        if(descr.length() >= totalLength && (PreferenceHelper.getShouldSynchronizeColors() || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				&& descr.substring(0, colorKey.length()).equals(colorKey)
				&& descr.substring(colorKey.length() + colorLength, totalLength).equals("!]")) {
            String mycolor = descr.substring(colorKey.length(), colorKey.length() + colorLength);
			try {
				newColor = Color.parseColor("#" + mycolor);
			} catch (IllegalArgumentException e) {
				// not a valid hex color, keep the native event color
			}
        }
        
        return newColor;
	}
}
