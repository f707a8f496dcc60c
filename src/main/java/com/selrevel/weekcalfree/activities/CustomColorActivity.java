package com.selrevel.weekcalfree.activities;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.preferences.CustomPreferenceScreen;
import com.selrevel.weekcalfree.adapters.ColorAdapter;
import com.selrevel.weekcalfree.factories.ColorFactory;
import com.selrevel.weekcalfree.helpers.ActivityHelper;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.models.ColorModel;
import com.selrevel.weekcalfree.views.cells.ColorGridCell;
import com.telnetro.events.UITimerEvent;
import com.telnetro.providers.calendars.ESCalendarEvent;
import com.telnetro.utils.UITimer;

import java.util.ArrayList;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

/**
 * The CustomColorActivity shows the list of default colors, a checkbox to set
 * as the default color and lets you choose a custom color
 */
public class CustomColorActivity extends PreferenceActivity {
	public static String SELECTED_COLOR = "selectedColor";
	public static String HIDE_DEFAULT_CALENDAR_COLOR_PREFERENCE = "hideDefaultCalendarColorPreference";
	public static String THEME = "theme";
	public static String PREF_KEY = "prefKey";
	public String preferenceKey;
	private ColorPickerPreference _colorPickerPreference;
	private CheckBoxPreference checkStandard;
	private Activity _previousActivity;
	private GridView grid;
	/**
	 * NO_COLOR marks the standard (default) color. The Done handler also writes it back as the
	 * string "-20000000", and it is the value that leaves checkStandard checked.
	 */
	private int _selectedColor = ESCalendarEvent.NO_COLOR;
	private int _chosenColor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A theme in which the preference is shown, applied before any view is inflated
		Bundle themeExtras = getIntent().getExtras();
		if (themeExtras != null && themeExtras.containsKey(THEME)) {
			setTheme(themeExtras.getInt(THEME));
		}
		super.onCreate(savedInstanceState);

		// Build the color grid adapter without the first color
		ColorFactory factory = new ColorFactory(this);
		final ColorAdapter adapter = new ColorAdapter(this);
		// Integer.MIN_VALUE means no grid cell is selected. Later checks compare against it to
		// decide whether the custom picker shows.
		adapter.setSelected(Integer.MIN_VALUE);
		adapter.viewClass = ColorGridCell.class;
		// The clone is a separate list, so removing the first entry leaves the factory's list
		// unchanged. Grid positions index into this same list.
		final ArrayList<ColorModel> colors = (ArrayList<ColorModel>) factory.getColors().clone();
		colors.remove(0);
		adapter.setArray(colors);

		ActivityHelper.activities.add(this);
		_previousActivity = ActivityHelper.getPreviousActivity();
		// initiate preferences
		addPreferencesFromResource(R.xml.custom_color_preference);
		setContentView(R.layout.customcolors);

		if (Build.VERSION.SDK_INT < 11) {
			ListView v = getListView();
			v.setCacheColorHint(0);
		}

		// Find the checkboxpreference "standard"
		checkStandard = (CheckBoxPreference) findPreference("settings:newevents:newevent:defaultcolorstandard");
		_colorPickerPreference = (ColorPickerPreference) findPreference("settings:newevents:newevent:customcolorpicker");

		// If the standard checkbox is checked, make sure the backcolor
		// preference is not visible.
		if (checkStandard.isChecked()) {
			_colorPickerPreference.setVisibility(View.GONE);
			((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
		}

		// Find the extras
		Bundle extras = getIntent().getExtras();
		// With extras
		if (extras != null) {
			if (extras.containsKey(SELECTED_COLOR)) {
				// The selected color that needs to be checkt
				_selectedColor = extras.getInt(SELECTED_COLOR);
			}

			if (extras.containsKey(PREF_KEY)) {
				// The preferenceKey from which we want to get the color
				preferenceKey = extras.getString(PREF_KEY);
			}

			if (extras.containsKey(HIDE_DEFAULT_CALENDAR_COLOR_PREFERENCE)) {
				// If set, remove the option to set the default color.
				PreferenceScreen screen = (PreferenceScreen) getPreferenceManager().findPreference(
						"custom_color_preference_mainscreen");
				screen.removePreference(checkStandard);
			}
		}

		// If the selected color is the default color marker, check the standard checkbox. Done
		// without a new choice hands back the color the screen opened with.
		checkStandard.setChecked(_selectedColor == ESCalendarEvent.NO_COLOR);
		_chosenColor = _selectedColor;

		// Set the background to a lighter color if no specific them is set.
		if (extras == null || !extras.containsKey(THEME)) {
			findViewById(R.id.customcolormainlayout).setBackgroundColor(getResources().getColor(R.color.very_light_gray));
		}

		View.OnClickListener backClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		};

		// Implement back button properties!
		findViewById(R.id.btnBackCustomcolors).setOnClickListener(backClickListener);

		ImageButton _doneButton = (ImageButton) findViewById(R.id.btnCloseCustomColors);

		// OnClick event for the close button
		_doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// We came from the InputActivity
				if (_previousActivity.getClass().equals(InputActivity.class)) {
					InputActivity act = (InputActivity) _previousActivity;
					act.changeEventColor(checkStandard.isChecked() ? ESCalendarEvent.NO_COLOR : _chosenColor);
				}
				// We came from the CustomPreferenceActivity
				else if (_previousActivity.getClass().equals(CustomPreferenceScreen.class)) {
					if (!checkStandard.isChecked()) {
						((CustomPreferenceScreen) _previousActivity).addManually(preferenceKey, _chosenColor + "");
					} else {
						// Hard set the default one
						((CustomPreferenceScreen) _previousActivity).addManually(preferenceKey, "-20000000");
					}
				}
				finish();
			}
		});

		// Listen to the user select an option
		Preference.OnPreferenceChangeListener preferenceListener = new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (preference.equals(checkStandard)) {
					// hide color picker
					checkStandard.setChecked(true);
					_colorPickerPreference.setVisibility(View.GONE);
					adapter.setSelected(Integer.MIN_VALUE);
					((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
				} else if (preference.equals(_colorPickerPreference)) {
					// custom color picker changed
					if (newValue == null) {
						// With no new value, the picker hides only if the standard box or a grid
						// cell already holds the choice.
						if (checkStandard.isChecked() || adapter.getSelected() != Integer.MIN_VALUE) {
							_colorPickerPreference.setVisibility(View.GONE);
						}
					} else {
						adapter.setSelected(Integer.MIN_VALUE);
						checkStandard.setChecked(false);

						_chosenColor = _colorPickerPreference.getColor();
					}
				}
				// Returning false stops the preference framework from storing the value. The
				// choice lives in the fields and is delivered only on Done.
				return false;
			}
		};
		_colorPickerPreference.setOnPreferenceChangeListener(preferenceListener);
		checkStandard.setOnPreferenceChangeListener(preferenceListener);

		final ListView list = getListView();
		list.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				// The listener is removed first so the grid setup runs once, not on every later
				// layout pass.
				list.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				new UITimer(new UITimerEvent() {

					public void onFinished(UITimer $timer) {
						grid = ((GridView) findViewById(R.id.gridColors));
						grid.setNumColumns(3);
						ViewGroup.LayoutParams lp = grid.getLayoutParams();
						// Each cell is a third of the screen width and square, e.g. 10 colors give
						// ceil(10/3) = 4 rows and a height of 4 * screenWidth/3.
						int rows = (int) (Math.ceil(adapter.getCount() / 3f));
						int singleHeight = (Globals.screenWidth / 3);
						lp.height = rows * singleHeight;
						grid.setLayoutParams(lp);
						grid.setAdapter(adapter);
						// A selected color of 0 skips preselection. The loop index equals the grid
						// position because the adapter holds this list.
						if (_selectedColor != 0) {
							int i = 0;
							for (ColorModel col : colors) {
								if (col.color == _selectedColor) {
									adapter.setSelected(i);
									break;
								}
								++i;
							}
							// A color that is neither in the grid nor the standard marker is
							// treated as custom, so the picker is shown.
							if (adapter.getSelected() == Integer.MIN_VALUE && !checkStandard.isChecked()) {
								_colorPickerPreference.setVisibility(View.VISIBLE);
							} else {
								_colorPickerPreference.setVisibility(View.GONE);
							}
							((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
						}

						grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
								_chosenColor = colors.get(position).color;
								checkStandard.setChecked(false);
								_colorPickerPreference.setVisibility(View.GONE);
								((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();

								adapter.setSelected(position + 0);
								adapter.notifyDataSetChanged();
							}
						});
					}
				}, 10);
			}
		});
	}

	protected void onDestroy() {
		// This pairs with the registration in onCreate so the activity list does not keep a
		// finished activity.
		ActivityHelper.remove(this);
		super.onDestroy();
	}
}
