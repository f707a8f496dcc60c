/*
 * Shows a modal 300x350 dp nag popup with close and download buttons, then records when it should
 * next appear. The constructor does everything: it displays the popup, wires both buttons and
 * finally writes the next show date to default SharedPreferences under
 * Globals.showNogScreenOnDateKey. That date is stored as a Date.toString() string three days
 * ahead, and Timers.checkNagScreenPopup later parses it back.
 */
package com.selrevel.weekcalfree.freemium;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.helpers.Globals;

import java.util.Calendar;

public class FreemiumNagScreenPopup extends PopupWindow {
	private FreemiumNagScreenPopup _popUpWindow;
	private PopupWindow _pwindo;

	public FreemiumNagScreenPopup(Context context) {
		super(context);
		_popUpWindow = this;
		LayoutInflater inflater = (LayoutInflater) Globals.mainActivity
				.getSystemService("layout_inflater");
		View layout = inflater.inflate(R.layout.freemium_nag_screen_popup,
				(ViewGroup) Globals.mainActivity
						.findViewById(R.id.popup_element_nagscreen));

		final float scale = Globals.mainActivity.getResources()
				.getDisplayMetrics().density;
		int dp_width = (int) (300 * scale + 0.5f);
		int dp_height = (int) (350 * scale + 0.5f);

		// Passing true makes the popup focusable, so it takes input and the back key dismisses it.
		_pwindo = new PopupWindow(layout, dp_width, dp_height, true);

		View parent = inflater.inflate(R.layout.settings, null);

		_pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

		Button closeButton = (Button) layout
				.findViewById(R.id.freemium_nagscreen_close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_pwindo.dismiss();
			}

		});

		Button rateUsButton = (Button) layout
				.findViewById(R.id.freemium_nagscreen_download_button);
		rateUsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Globals.launchMarket();
			}
		});

		setNagScreenInterval();
	}

	private void setNagScreenInterval() {
		// Overwrites the shared global interval with 3 on every call, so the stored date is always
		// today plus three days; for example, shown on the 10th means it is stored as the 13th.
		Globals.showNagScreenInterval = 3;

		Calendar cal = DateFactory.getCalendarInstance(); // creates calendar
		cal.add(Calendar.DAY_OF_YEAR, Globals.showNagScreenInterval); // adds the interval in days

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(Globals.mainActivity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(Globals.showNogScreenOnDateKey, cal.getTime()
				.toString());
		// commit writes synchronously, so the date is saved before the constructor returns.
		editor.commit();
	}
}
