/*
 * Checks the event detail screen reached from the week view: what it shows, what its rows and
 * buttons do, and how an invitation is answered. Both tests start the main screen, put an event in
 * the provider and open the details through _details. That helper reloads the week, taps the event
 * tile and then the popup's button, and starts the activity from the intent the popup recorded.
 * _text reads a row whether it is a plain TextView or an InputGroupView.
 */
package com.selrevel.weekcalfree.activities;

import static com.selrevel.weekcalfree.WeekScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.provider.CalendarContract;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.helpers.Cache;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.widgets.inputview.InputGroupView;
import com.telnetro.providers.calendars.ESCalendar;
import com.telnetro.providers.calendars.ESCalendarEvent;
import com.telnetro.providers.calendars.ESCalendarEventAttendee;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

import stubs.Device;

/**
 * The details of an event tapped in the week view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EventDetailJobsTest {

	@Test
	public void detailsShowTheEventOpenItsPlaceAndChangeItsAvailability() throws Exception {
		WeekCalActivity main = start();
		ESCalendarEvent lunch = addEvent(main, defaultCalendar(), "Lunch", day(Calendar.WEDNESDAY, 2), null);
		lunch.location = "Main Street 1";
		// The bracketed prefix is kept out of the notes row: only the text after it is shown.
		lunch.description = "[!FF2715!]Bring cake";
		lunch.update();
		EventDetailActivity details = _details(main, "Lunch");

		assertEquals("Lunch", _text(details, R.id.eventDetail_title));
		assertTrue(_text(details, R.id.eventDetail_date).endsWith(" 2:00 AM - 3:00 AM\n"));
		assertEquals(defaultCalendar().name, _text(details, R.id.eventDetail_agenda));
		assertEquals("Bring cake", _text(details, R.id.eventDetail_notes));
		assertEquals("Main Street 1", _text(details, R.id.eventDetail_location));

		touch(details.findViewById(R.id.eventDetail_location));
		// Tapping the place fires a geo intent whose query is the location, with spaces encoded as
		// plus signs.
		assertEquals("geo:0,0?q=Main+Street+1", _next().getDataString());

		// availability: busy is chosen; free is stored and shown
		assertEquals(main.getString(R.string.event_busy), _text(details, R.id.eventDetail_availability));
		touch(details.findViewById(R.id.eventDetail_availability));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(main.getString(R.string.event_availability), shadowOf(dialog).getTitle());
		// Position 0 is busy and starts checked; clicking position 1 stores free in the provider
		// and rewrites the row.
		assertEquals(0, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(1);
		Device.settle();
		assertEquals(ESCalendarEvent.AVAILABILITY_FREE, events().get(0).availability);
		assertEquals(main.getString(R.string.event_free), _text(details, R.id.eventDetail_availability));

		// edit: the editor saves, and the details show the change on return
		details.findViewById(R.id.eventDetail_editBtn).performClick();
		InputActivity editor = (InputActivity) Device.start(_next()).get(0);
		((TextView) editor.findViewById(R.id.eventTitle)).setText("Long lunch");
		editor.onButtonClicked(editor.findViewById(R.id.inputView_done));
		Device.settle();
		// The details are not driven through their lifecycle here, so onResume is called by
		// reflection to make them reload the saved event as they would on return from the editor.
		ReflectionHelpers.callInstanceMethod(details, "onResume");
		assertEquals("Long lunch", _text(details, R.id.eventDetail_title));

		details.findViewById(R.id.btnDetailCloseEvent).performClick();
		assertTrue(details.isFinishing());
	}

	@Test
	public void anInvitationOnAnAccountsCalendarListsTheGuestsAndTakesAnAnswer() throws Exception {
		WeekCalActivity main = start();
		// a calendar of the phone's mail account, as its sync adapter keeps it
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Calendars.NAME, "me@example.com");
		values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
		values.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com");
		values.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
		values.put(CalendarContract.Calendars.OWNER_ACCOUNT, "me@example.com");
		values.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF287DC5);
		// The provider accepts new calendars only from a sync adapter, which is why the URI
		// carries the caller flag and the account name and type.
		values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
		main.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI.buildUpon()
				.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com")
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google").build(), values);
		// The cache is cleared so it reloads with the new calendar, which the test then takes as
		// the second entry.
		Cache.clearCalendarsCache();
		ESCalendar work = Cache.getCalendars().get(1);

		ESCalendarEvent review = new ESCalendarEvent();
		review.title = "Review";
		review.organizer = "boss@example.com";
		review.status = ESCalendarEvent.STATUS_TENTATIVE;
		Calendar begin = Calendar.getInstance();
		begin.set(Calendar.HOUR_OF_DAY, 3);
		Calendar end = (Calendar) begin.clone();
		end.add(Calendar.HOUR_OF_DAY, 1);
		review.setDates(begin, end);
		work.addEvent(review);
		String[] guests = { "Boss", "Me", "Alice", "Bob", "Carol", "Dave" };
		// Answers use the provider's attendee status codes: 0 none, 1 accepted, 2 declined, 4
		// tentative. The assertions below show the organizer left out of the accepted row and both
		// tentative guests under maybe.
		int[] answers = { 1, 4, 1, 2, 4, 0 };
		for (int i = 0; i < guests.length; i++) {
			ESCalendarEventAttendee guest = new ESCalendarEventAttendee();
			guest.name = guests[i];
			guest.email = guests[i].toLowerCase() + "@example.com";
			guest.status = answers[i];
			review.addAttendee(guest);
		}
		main.reloadView();
		Device.settle();
		EventDetailActivity details = _details(main, "Review");

		assertEquals("Boss", _text(details, R.id.eventInfoInviationFrom));
		assertEquals("Alice", _text(details, R.id.eventInfoInviationAccepted));
		assertEquals("Bob", _text(details, R.id.eventInfoInviationDeclined));
		assertEquals("Me\nCarol", _text(details, R.id.eventInfoInviationMaybe));
		assertEquals("Dave", _text(details, R.id.eventInfoInviationNoResponse));
		assertFalse(details.findViewById(R.id.eventDetail_editBtn).isShown());
		// The guest whose address matches the calendar's owner account answered tentative, and the
		// maybe button carries the selection colour; an invitation shows no edit button.
		assertEquals(main.getResources().getColor(R.color.selection), ((ColorDrawable) details.findViewById(R.id.eventDetail_maybe).getBackground()).getColor());

		// Declining closes the details, cancels the event row and writes the declined status on
		// the attendee whose address matches the owner account.
		details.findViewById(R.id.eventDetail_decline).performClick();
		Device.settle();
		assertTrue(details.isFinishing());
		assertEquals(ESCalendarEvent.STATUS_CANCELLED, events().get(0).status);
		try (Cursor me = main.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI, new String[] { CalendarContract.Attendees.ATTENDEE_STATUS },
				CalendarContract.Attendees.ATTENDEE_EMAIL + " = ?", new String[] { "me@example.com" }, null)) {
			assertTrue(me.moveToFirst());
			assertEquals(CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED, me.getInt(0));
		}
	}

	/**
	 * Taps the event in the week view and then its popup, which opens the details.
	 */
	private static EventDetailActivity _details(WeekCalActivity main, String title) throws Exception {
		// The week is reloaded first so that a tile exists for an event just added or changed;
		// settle is called after each step so the next step sees its result.
		main.reloadView();
		Device.settle();
		tap(main, title, 0);
		Globals.actionBar.getPopup().getContentView().findViewById(R.id.eventPopup_button).performClick();
		Device.settle();
		return (EventDetailActivity) Device.start(_next()).get(0);
	}

	private static String _text(EventDetailActivity details, int id) {
		// Some detail rows are InputGroupView rather than TextView, so the type is checked before
		// the cast.
		if (details.findViewById(id) instanceof InputGroupView)
			return ((InputGroupView) details.findViewById(id)).getText().toString();
		return ((TextView) details.findViewById(id)).getText().toString();
	}

	private static Intent _next() {
		// Each call removes the intent it returns from the application's queue of started
		// activities, so one call matches one launch.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
