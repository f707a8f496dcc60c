/*
 * Walks every settings screen reachable from the top Settings activity and checks that showing
 * them leaves the stored preferences at the code's defaults. walk() recurses through each screen's
 * preference groups and taps each row that may start an activity. It names the started screen by
 * its xml extra, or else by the row's key, and opens it with open() unless that name is already in
 * _opened. readSettings() snapshots the PreferenceHelper getters as one string before and after
 * the walk, so any value a screen writes on showing changes the comparison.
 */
package com.selrevel.weekcalfree.activities.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsPreferenceTest {
	/**
	 * Names of the screens visited. The set stops the walk from reopening a screen, and being
	 * sorted, it prints in order in the failure message.
	 */
	private final Set<String> _opened = new TreeSet<String>();

	/**
	 * Every settings row opens its screen (a key names the xml CustomPreferenceScreen loads), and
	 * the defaults the screens store on showing are the ones the code reads without them.
	 */
	@Test
	public void everyScreenOpensAndKeepsTheCodesDefaults() throws Exception {
		PreferenceHelper.init(RuntimeEnvironment.getApplication());
		String defaults = readSettings();
		Globals.Freemium = false; // the auto-colour rules lie behind the gate
		// The finally block restores the gate even when the walk throws.
		try {
			walk(open(new Intent(RuntimeEnvironment.getApplication(), SettingsPreference.class)), "settings");
		} finally {
			Globals.Freemium = true;
		}

		// Several screens that sit a few taps deep must have been reached.
		assertTrue(_opened.toString(), _opened.containsAll(Arrays.asList("settings_autocolors_new_child",
				"settings_dayweek_weekends_child", "settings_general_actionmenu_child", "settings_info_version",
				"settings_layout_views_agenda_child", "settings_newevents_defaults_child", "settings_newevents_duration_child")));
		assertEquals(defaults, readSettings());
	}

	private PreferenceActivity open(Intent intent) throws Exception {
		// The started class is read from the intent's component and must be a PreferenceActivity.
		Class<? extends PreferenceActivity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(PreferenceActivity.class);
		// setup() takes the activity through create, start, resume and visible, and idling the
		// main looper then runs whatever the screen posted.
		PreferenceActivity activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Taps each row that opens a screen and walks into what it starts.
	 */
	private void walk(PreferenceActivity activity, String name) throws Exception {
		_opened.add(name);
		walk(activity, activity.getPreferenceScreen());
	}

	private void walk(PreferenceActivity activity, PreferenceGroup group) throws Exception {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference pref = group.getPreference(i);
			if (pref instanceof PreferenceGroup) {
				walk(activity, (PreferenceGroup) pref);
				continue;
			}
			String key = pref.getKey();
			// Rows left out are unselectable ones, help rows, the new-template and delete rows,
			// and list, checkbox and text rows, which open dialogs rather than screens.
			if (!pref.isSelectable() || key.contains("help") || key.equals("settings_newevents_newtemplate") || key.equals("settings_autocolor_delete")
					|| pref instanceof ListPreference || pref instanceof CheckBoxPreference || pref instanceof EditTextPreference)
				continue;
			activity.onPreferenceTreeClick(activity.getPreferenceScreen(), pref);
			Intent next = shadowOf(activity).getNextStartedActivity();
			// A row that starts nothing gives null, and a started intent without the xml extra is
			// named by the row's key.
			String screen = next == null ? null : next.hasExtra(CustomPreferenceScreen.XML_RESOURCE_NAME)
					? next.getStringExtra(CustomPreferenceScreen.XML_RESOURCE_NAME) : key;
			if (screen != null && !_opened.contains(screen))
				walk(open(next), screen);
		}
	}

	private static String readSettings() {
		// The action-menu items go into a TreeSet so that their order does not count.
		return Arrays.asList(PreferenceHelper.getLanguage(), new TreeSet<String>(Arrays.asList(PreferenceHelper.getSelectedActionMenuItems())),
				PreferenceHelper.getWeekStatsAt(), Arrays.toString(PreferenceHelper.getWeekendDays()),
				PreferenceHelper.getShouldSynchronizeColors(), PreferenceHelper.getShouldHideWeekNumbers(), PreferenceHelper.getSystem(),
				PreferenceHelper.getDayStartsAt(), PreferenceHelper.getDayEndsAt(), PreferenceHelper.getOnlyShowDaytimeHours(),
				PreferenceHelper.getWeekViewAlwaysUseBlackText(), PreferenceHelper.getWeekViewHighlightCurrentDay(),
				PreferenceHelper.getWeekViewDarkenWeekendDays(), PreferenceHelper.getWeekViewShowLongEventsAsAllDay(),
				PreferenceHelper.getDefaultEventDuration(), PreferenceHelper.getDefaultEventDurationIsAllDay(),
				PreferenceHelper.getDefaultEventReminder1(), PreferenceHelper.getDefaultEventReminder2(),
				PreferenceHelper.getDefaultEventAlldayReminder1(), PreferenceHelper.getDefaultEventAlldayReminder2(),
				PreferenceHelper.getDefaultColor(), PreferenceHelper.getShouldShowTimeInEventViews(),
				PreferenceHelper.getAgendaViewDirection(), PreferenceHelper.getShouldShowTimeInAgendaEventViews()).toString();
	}
}
