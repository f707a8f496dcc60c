/*
 * Drives the guest picker from an event editor on an account calendar. Typing offers matches from
 * the address book, the Add button takes or refuses an address, and a row's delete button removes
 * a guest. Closing the picker hands the guest count back to the editor, and saving the event
 * writes the guests to the provider's attendees table, which the test reads back.
 */
package com.selrevel.weekcalfree.activities;

import static com.selrevel.weekcalfree.activities.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.provider.CalendarContract;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.selrevel.weekcalfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class EventAttendeesJobsTest {

	/**
	 * On a Google calendar the address book is offered as you type, an invalid address is
	 * refused, a removed guest stays out, and the guests are saved with the event.
	 */
	@Test
	public void guestsFromTheAddressBookAreSavedWithTheEvent() throws Exception {
		ActivityController<InputActivity> editor = newEvent(launch("Work", "com.google", 0xff3366cc));
		field(editor.get(), R.id.eventTitle).setText("Review");
		tap(editor.get().findViewById(R.id.eventInput_invitees));
		ActivityController<EventAttendeesActivity> guests = follow(editor, EventAttendeesActivity.class);
		AutoCompleteTextView input = (AutoCompleteTextView) guests.get().findViewById(R.id.attendeesInput);
		// Two letters are enough for the adapter to offer both addresses of one contact, each as
		// name then address in angle brackets, in the order asserted below.
		input.setText("an");
		// the contacts load and filter off the main thread: wait until both of Anna's addresses are in
		Device.waitFor(() -> input.getAdapter() != null && input.getAdapter().getCount() >= 2);
		List<String> offered = new ArrayList<String>();
		for (int i = 0; i < input.getAdapter().getCount(); i++)
			offered.add((String) input.getAdapter().getItem(i));
		assertEquals("[Anna de Vries <anna@mail.example>, Anna de Vries <a.devries@work.example>]", offered.toString());

		input.setText(offered.get(0));
		guests.get().findViewById(R.id.attendeesInputAdd).performClick();
		// An address without a full domain is refused with an alert and not listed, so only three
		// guests reach the list below.
		input.setText("bram.jansen@mail");
		guests.get().findViewById(R.id.attendeesInputAdd).performClick();
		assertTrue(UserSteps.<AlertDialog>dialog().isShowing());
		input.setText("bram.jansen@mail.example");
		guests.get().findViewById(R.id.attendeesInputAdd).performClick();
		input.setText("jane@mail.example");
		guests.get().findViewById(R.id.attendeesInputAdd).performClick();
		ListView list = (ListView) guests.get().findViewById(R.id.attendeesList);
		assertEquals(3, list.getAdapter().getCount());
		// Row 1 is the second accepted guest, so the first and last stay; the editor's guest row
		// then reads 2, and the saved attendees hold exactly those two.
		list.getAdapter().getView(1, null, list).findViewById(R.id.attendeeDelete).performClick();
		close(guests, R.id.btnCloseCustomColors, editor);
		assertEquals("2", row(editor.get(), R.id.eventInput_invitees));

		editor.get().findViewById(R.id.inputView_done).performClick();
		Device.run(500);
		assertEquals("[anna@mail.example, jane@mail.example]",
				column(rows(CalendarContract.Attendees.CONTENT_URI), "attendeeEmail"));
	}
}
