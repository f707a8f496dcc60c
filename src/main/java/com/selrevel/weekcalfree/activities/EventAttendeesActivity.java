/*
 * Edits an event's attendee list, which is handed in and out through the static attendees field.
 * onCreate works on a clone of that list, so Back leaves the caller's list untouched and only Done
 * publishes the edited one. Addresses are typed into an autocomplete field whose suggestions come
 * from the device contacts. Those contacts are read once on a background thread and then cached
 * statically. _add validates the text, skips duplicates and appends new entries to the list shown
 * by AttendeesAdapter.
 */
package com.selrevel.weekcalfree.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.adapters.AttendeesAdapter;
import com.selrevel.weekcalfree.helpers.ActivityHelper;
import com.selrevel.weekcalfree.helpers.DialogHelper;
import com.telnetro.events.UITimerEvent;
import com.telnetro.providers.calendars.ESCalendarEventAttendee;
import com.telnetro.providers.contacts.ESContact;
import com.telnetro.providers.contacts.ESContactEmail;
import com.telnetro.providers.contacts.ESContacts;
import com.telnetro.utils.ArrayUtils;
import com.telnetro.utils.UITimer;

import java.util.ArrayList;

public class EventAttendeesActivity extends Activity {

	/**
	 * Suggestion strings of the form name <email>; once set, later openings reuse them instead of
	 * reading the contacts again.
	 */
	public static ArrayList<String> cachedContacts = null;
	/**
	 * Must be set before the activity starts, since onCreate clones it; Done replaces it with the
	 * edited list.
	 */
	public static ArrayList<ESCalendarEventAttendee> attendees = null;
	private AutoCompleteTextView _input;
	private ArrayList<ESCalendarEventAttendee> _attendees = null;
	private AttendeesAdapter _attendeesAdapter = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityHelper.activities.add(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.attendeesview);
		_attendees = (ArrayList<ESCalendarEventAttendee>)attendees.clone();
				
		_input = (AutoCompleteTextView) findViewById(R.id.attendeesInput);
		_input.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> arg0, View view, int position,
						long id) {
				}
		});
		
		((Button)findViewById(R.id.attendeesInputAdd)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				_add();				
			}
		});
		

		// Add back and done
		findViewById(R.id.btnBackCustomcolors).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		ImageButton _doneButton = (ImageButton) findViewById(R.id.btnCloseCustomColors);
		_doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Text still in the box is added first. If it is invalid, the alert shows and the
				// screen stays open; a duplicate still counts as success.
				boolean cont = true;
				if( _input.getText().length() > 0 ) {
					cont  = _add();
				}
				if( cont ) {
					EventAttendeesActivity.attendees = _attendees;
					finish();
				}				
			}
		});
		
		// Show the keyboard
		new UITimer(new UITimerEvent(){
			public void onFinished(UITimer $timer) {
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(_input, InputMethodManager.SHOW_IMPLICIT);	
			}
		}, 100);
		
		_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if( actionId == EditorInfo.IME_ACTION_GO ) {
					_add();
				}
				// Returning false leaves the IME's default handling of the action in place.
				return false;
			}
		});
		
		_attendeesAdapter = new AttendeesAdapter(this);
		_attendeesAdapter.attendees = _attendees;
		
		((ListView)findViewById(R.id.attendeesList)).setAdapter(_attendeesAdapter);
		
		_reload();
	}
	
	private void _reload() {
		
		if( cachedContacts != null ) {
			_loaded(cachedContacts);
		} else {
			// Contacts are read off the UI thread; the result goes back through runOnUiThread
			// because _loaded sets the input view's adapter.
			new Thread() {
				public void run() {
					final  ESContacts contactsObject = new ESContacts(EventAttendeesActivity.this);
				ArrayList<ESContact> list = contactsObject.getContacts();
				final ArrayList<String> contacts = new ArrayList<String>();
				for(ESContact contact : list) {
					if( contact.hasEmails() ) {
						for( ESContactEmail email : contact.getEmails() ) {
							String str = contact.name +" <" + email.getEmail() + ">";
							// The same name and address listed twice yields one entry, e.g. a
							// contact with two identical addresses gives a single suggestion.
							if( !contacts.contains(str) ) {
								contacts.add(str);
							}
						}
					}
				}
				
				runOnUiThread(new Runnable() {
					public void run() {
						_loaded(contacts);
					}
				});
				}
			}.start();
		}
	}
	
	private void _loaded(final ArrayList<String> contacts) {
		// Stored before the adapter is built, so the next _reload takes the cached branch.
		EventAttendeesActivity.cachedContacts = contacts;
		final ArrayAdapter<String> adapter =  new ArrayAdapter<String>(EventAttendeesActivity.this, R.layout.attendeesdropdown, R.id.attendeesDropdownItem,  ArrayUtils.arrayListStringToArray(contacts));
		_input.setAdapter(adapter);	
	}
	
	private boolean _add() {		
		String email = _input.getText().toString();
		// A null result marks text that is not a usable address and leads to the alert below.
		ESCalendarEventAttendee attendee = ESCalendarEventAttendee.createFromString(email);
		if( attendee != null ) {
			attendee.status = ESCalendarEventAttendee.CALENDARCONTRACT_ATTENDEE_STATUS_INVITED;
			// Already in the list
			for( ESCalendarEventAttendee att : _attendees ) {
				// Duplicates are matched on email only. The text is left in the input and true is
				// returned, so Done still closes.
				if( att.email.equals(attendee.email)) {
					return true;
				}
			}			
			Log.i("weekcal", "Added: " + attendee.toString());
			_input.setText("");
			_attendees.add(attendee);					
			// Reassigning the list and notifying the adapter refreshes the visible rows.
			_attendeesAdapter.attendees = _attendees;
			_attendeesAdapter.notifyDataSetChanged();
			return true;
		} else {
			DialogHelper.showAlertDialog(EventAttendeesActivity.this, getString(R.string.error), String.format(getString(R.string.invalid_email), email));
		}
		return false;
	}
	
	protected void onDestroy() {
		ActivityHelper.remove(this);
		super.onDestroy();
	}
}
