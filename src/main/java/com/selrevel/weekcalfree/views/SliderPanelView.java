/*
 * Fills the app's side panel with store rows, settings and calendar store buttons, and per-account
 * lists of calendars that have visibility toggles. The constructor builds the store rows and
 * button handlers, and sets the button labels through reload. It defers loadCalendars to the first
 * layout pass of the calendar list, and that listener then removes itself. Toggling a calendar
 * changes its visibility at once and starts a 1 s timer, restarted by each further toggle, after
 * which the calendar cache is cleared and the main view reloads.
 */
package com.selrevel.weekcalfree.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.CalendarStoreActivity;
import com.selrevel.weekcalfree.activities.CalendarStoreActivityAmazon;
import com.selrevel.weekcalfree.activities.preferences.SettingsPreference;
import com.selrevel.weekcalfree.helpers.Cache;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.layouts.RootLayout;
import com.telnetro.events.UITimerEvent;
import com.telnetro.providers.calendars.ESCalendar;
import com.telnetro.utils.UITimer;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("DefaultLocale")
public class SliderPanelView {
	private Activity       _activity;
	private LayoutInflater _inflater;

	public ViewGroup       view;
	public boolean         shouldReload = false;
	/**
	 * Pending reload timer; each toggle cancels it, so only the last toggle in a 1 s quiet period
	 * triggers the reload.
	 */
	private UITimer     _timer       = null;
	/**
	 * Row height in pixels for store rows; calendar rows use it plus 5.
	 */
	private int            _columnHeight = 70;

	public SliderPanelView(Activity activity, int width) {
		_activity = activity;

		_inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Create and populate calendar store list
		LinearLayout storeList = (LinearLayout) _activity.findViewById(R.id.storeList);
		storeList.removeAllViews();
		String[] _objects = _activity.getResources().getStringArray(R.array.store_list_array);
		for (int i = 0; i < _objects.length; i++) {
			View vwListItem = _inflater.inflate(R.layout.list_cal_store_row, null);
			Button storeItem = (Button) vwListItem.findViewById(R.id.btnStoreItem);
			storeItem.setText(_objects[i]);
			LinearLayout.LayoutParams vwParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, _columnHeight);
			// The last row hides its divider, so none shows below the list.
			if(i == (_objects.length - 1)) {
				vwListItem.findViewById(R.id.divider).setVisibility(View.GONE);
			}
			storeList.addView(vwListItem, vwParams);
		}

		// Settings button
		Button btnSettings = (Button) _activity.findViewById(R.id.settings_row);

		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(_activity, SettingsPreference.class);
				_activity.startActivity(i);
			}
		});

		Button btnCalStore = (Button) _activity.findViewById(R.id.calendarstore_row);

		btnCalStore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Globals.trackPageView("calstore_view");

				Intent i;
				// Globals.amazon picks which store activity opens.
				if(Globals.amazon) {
					i = new Intent(_activity, CalendarStoreActivityAmazon.class);
				}
				else {
					i = new Intent(_activity, CalendarStoreActivity.class);
				}
				_activity.startActivity(i);
			}
		});

		if (Build.VERSION.SDK_INT < 11) {
			btnSettings.setPadding(0, 20, 0, 20);
			btnCalStore.setPadding(0, 20, 0, 20);
		}

		reload();

		ViewTreeObserver vto = _activity.findViewById(R.id.personalCalendarsList).getViewTreeObserver();
		// Calendars are loaded once the list has been laid out; the listener removes itself so
		// later layouts don't rebuild the list, using the API 16 method where available.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			@SuppressLint("NewApi")
			public void onGlobalLayout() {
				loadCalendars();

				ViewTreeObserver obs = _activity.findViewById(R.id.personalCalendarsList).getViewTreeObserver();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					obs.removeOnGlobalLayoutListener(this);
				} else {
					obs.removeGlobalOnLayoutListener(this);
				}
			}
		});
	}

	public void reload(){
		Button btnSettings = (Button) _activity.findViewById(R.id.settings_row);
		// Labels get three leading spaces and are uppercased in the default locale, which the
		// class-level DefaultLocale suppression allows; "Settings" would become "   SETTINGS".
		String text  = "   " + _activity.getResources().getString(R.string.menu_settings).toString().toUpperCase();
		btnSettings.setText(text);

		Button btnCalendarStore = (Button) _activity.findViewById(R.id.calendarstore_row);
		text  = "   " + _activity.getResources().getString(R.string.calendar_store).toString().toUpperCase();
		btnCalendarStore.setText(text);
	}

	/**
	 * Groups Cache.getCalendars() by account in a HashMap, so accounts show in the map's iteration
	 * order while calendars within an account keep cache order. The list is emptied first, so a
	 * repeated call rebuilds it rather than appending.
	 */
	public void loadCalendars() {
		// Create and populate calendar list
		HashMap<String, ArrayList<ESCalendar>> dictCalendars;

		dictCalendars = new HashMap<String, ArrayList<ESCalendar>>();

		for (ESCalendar cal : Cache.getCalendars()) {
			if (!dictCalendars.containsKey(cal.account)) {
				ArrayList<ESCalendar> listCals = new ArrayList<ESCalendar>();
				listCals.add(cal);
				dictCalendars.put(cal.account, listCals);
			} else {
				dictCalendars.get(cal.account).add(cal);
			}
		}

		LinearLayout personalCalendarList = (LinearLayout) _activity.findViewById(R.id.personalCalendarsList);
		personalCalendarList.removeAllViews();

		for (String key : dictCalendars.keySet()) {
			// check null values
			if (key == null) {
				continue;
			}

			View   vwPersCal   = _inflater.inflate(R.layout.list_calendar, null);
			LinearLayout.LayoutParams vwParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			vwParams.setMargins(0, 0, 0, 28);

			// set calendar account title in upper case
			TextView calTitle = (TextView) vwPersCal.findViewById(R.id.txtCalendarTitle);

			// An account containing "/CALENDAR" on the device Globals.isKindleFire detects gets a
			// fixed device title instead.
			if(key.toUpperCase().contains("/CALENDAR") && Globals.isKindleFire()){
				calTitle.setText("Kindle Fire");
			} else {
				calTitle.setText(key.toUpperCase());
			}

			personalCalendarList.addView(vwPersCal, vwParams);

			LinearLayout subCalendarList = (LinearLayout) vwPersCal.findViewById(R.id.listCalendarRows);

			subCalendarList.removeAllViews();

			for (final ESCalendar cal : dictCalendars.get(key)) {

				View               subCalendar  = _inflater.inflate(R.layout.list_calendar_row, null);
				final CheckBox toggleButton = (CheckBox) subCalendar.findViewById(R.id.btnToggleSubCalendar);
				toggleButton.setChecked(cal.visible);

				// Clicking the checkbox has already flipped it, so it is flipped back here;
				// toggleCalendarVisibility then flips it once, the same single change the title
				// button makes.
				toggleButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleButton.setChecked(!toggleButton.isChecked());

						SliderPanelView.this.toggleCalendarVisibility(cal, toggleButton);
					}
				});

				Button btnSubCalendar = (Button) subCalendar.findViewById(R.id.btnSubCalendarTitle);

				btnSubCalendar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SliderPanelView.this.toggleCalendarVisibility(cal, toggleButton);
					}
				});
				btnSubCalendar.setText(cal.name);
				// The title's left compound drawable must be a GradientDrawable for this cast; it
				// is tinted with the calendar's color.
				GradientDrawable sd = (GradientDrawable) btnSubCalendar.getCompoundDrawables()[0];
				sd.setColor(cal.color);
				sd.invalidateSelf();

				LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, _columnHeight + 5);

				subCalendarList.addView(subCalendar, subParams);
			}
		}
	}

	/**
	 * Flips the checkbox, stores the new state on the calendar and flags RootLayout to reload.
	 */
	private void toggleCalendarVisibility(ESCalendar calendar, CheckBox button) {
		boolean selected = button.isChecked();

		if (selected) {
			button.setChecked(false);
		} else {
			button.setChecked(true);
		}

		calendar.setVisibility(button.isChecked());
		RootLayout.reloadData = true;

		// Cancelling the earlier timer means rapid toggles trigger one cache clear and one view
		// reload, 1 s after the last toggle.
		if (_timer != null) {
			_timer.cancel();
		}

		_timer = new UITimer(new UITimerEvent() {
			@Override
			public void onFinished(UITimer timer) {
				Cache.calendars.clearCalendarsCache();
				Globals.mainActivity.reloadView();
			}
		}, 1000);
	}
}
