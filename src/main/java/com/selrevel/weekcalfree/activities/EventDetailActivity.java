/*
 * Shows one calendar event's details and lets the user edit it, change its availability or answer
 * an invitation. The event is handed over through Globals.intentCalendarEvent. onCreate fills that
 * global when the intent carries event, instance and calendar IDs. onResume then takes the event
 * from the global, clears it, keeps it in _event and fills the title, date, notes, location,
 * availability and attendee rows. The click listeners all act on _event. The edit button uses the
 * same global to pass the event on to InputActivity.
 */
package com.selrevel.weekcalfree.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.appwidget.WidgetProvider;
import com.selrevel.weekcalfree.events.DialogEventListener;
import com.selrevel.weekcalfree.factories.ColorFactory;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.helpers.ActivityHelper;
import com.selrevel.weekcalfree.helpers.DateFormatter;
import com.selrevel.weekcalfree.helpers.DateHelper;
import com.selrevel.weekcalfree.helpers.DialogHelper;
import com.selrevel.weekcalfree.helpers.Emojis;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.events.EventAction;
import com.selrevel.weekcalfree.widgets.ActionbarButton;
import com.selrevel.weekcalfree.widgets.EventColorView;
import com.selrevel.weekcalfree.widgets.inputview.InputGroupView;
import com.telnetro.providers.calendars.ESCalendar;
import com.telnetro.providers.calendars.ESCalendarEvent;
import com.telnetro.providers.calendars.ESCalendarEventAttendee;
import com.telnetro.providers.calendars.ESCalendars;
import com.telnetro.utils.ArrayUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class EventDetailActivity extends Activity {
	
	/**
	 * Stays -1 unless the intent carried an eventID; the edit button passes currentEventID to
	 * InputActivity only when this is 0 or more.
	 */
	private int _eventID = -1;
	/**
	 * Set only in onResume from the global; while it is null the edit and reply buttons do
	 * nothing.
	 */
	private ESCalendarEvent _event;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Joins the shared activity list; onDestroy takes it out again.
		ActivityHelper.activities.add(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.eventinfo);
		
		// All three extras are needed for the lookup; otherwise onResume shows whatever event is
		// already in the global, if there is one.
		if(getIntent().hasExtra("eventID") && getIntent().hasExtra("instanceID") && getIntent().hasExtra("calendarID")){
	    	// The event ID is also kept in _eventID for the edit button.
	    	int eventID = _eventID = getIntent().getExtras().getInt("eventID");
	    	int instanceID = getIntent().getExtras().getInt("instanceID");
	    	int calendarID = getIntent().getExtras().getInt("calendarID");
	    	
	    	ESCalendars cals = new ESCalendars(this);
	    	ESCalendar cal = cals.getCalendarWithId(calendarID);
	    	
	    	if(cal != null) {
		    	// Set the correct date
				Calendar beginCal = DateFactory.getCalendarInstance();
				// Cloned before beginCal is moved, so both ends of the range start from the same
				// instant.
				Calendar endCal = (Calendar) beginCal.clone();
				// A widget's list may start yesterday or on the first day of the week, so its rows
				// are searched from a week back.
				beginCal.add(Calendar.DAY_OF_YEAR, -7);
				
				// Search range depends on the widget duration setting
				int duration = Integer.parseInt(WidgetProvider.SETTING_DURATION);
				// Duration 1 searches one week ahead, 2 one month, 3 three months. Any other value
				// leaves endCal at now, so only the week back is searched. A non-numeric setting
				// makes parseInt throw.
				switch (duration) {
					case 1: endCal.add(Calendar.WEEK_OF_YEAR, 1); break;
					case 2: endCal.add(Calendar.MONTH, 1); break;
					case 3: endCal.add(Calendar.MONTH, 3); break;
				}
				
				// Example: with duration 2 the instance is looked for from seven days ago to one
				// month ahead; if it isn't found, nothing is handed to onResume.
				ESCalendarEvent event = cals.getEventByInstanceID(eventID, instanceID, beginCal, endCal);
				if(event != null) {
					Log.i("weekcal", "event normal "
							+ "eventID: "+event.id+", "
							+"instance: "+event.instanceID+", "
							+"isRecurring: "+event.isRecurring()+", "
							+"meegekomen eventID: "+eventID+", "
							+"instanceID: "+instanceID);
					
					// onResume picks the event up from here and clears the global.
					Globals.intentCalendarEvent = event;
				}
	    	}
		}
		
		
		// Close button
		((ImageButton) findViewById(R.id.btnDetailCloseEvent)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Close the activity into the calendar
				EventDetailActivity.this.finish();
				
			}
		});
		
		// Edit button
		((Button) findViewById(R.id.eventDetail_editBtn)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A single event opens the editor directly; a recurring one first asks whether to
				// change only this instance or the whole series.
				if(_event != null) {
					if(!_event.isRecurring()) {
						Bundle extras = new Bundle();
						if(_eventID >= 0) {
							extras.putInt("currentEventID", _eventID);
						}
						
					    Intent newIntent = new Intent(v.getContext(), InputActivity.class);
					    if(_eventID >= 0) newIntent.putExtras(extras);
					    
					    // The editor receives the event through the global, not through the
					    // intent.
					    Globals.intentCalendarEvent = _event;
					    
					    startActivity(newIntent);	
					} else {
						Context context = v.getContext();
						
						// The dialog's callbacks call EventAction.editEvent with false for change
						// all and true for change one.
						DialogHelper.createRecurringEventDialog(context, new DialogEventListener() {
							
							@Override
							public void onRecurringEventsChangeAll() {
								EventAction.editEvent(_event, false);
							} 
							
							@Override
							public void onRecurringEventsChangeOne() {
								EventAction.editEvent(_event, true);
							}
						});
					}
				}
			}
		});
		
		// Location Item
		((InputGroupView) findViewById(R.id.eventDetail_location)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View viewItem) {
				String url;
				try {
					// A geo URI at 0,0 with a text query makes a maps app search for the location
					// text. Encoding keeps spaces and symbols intact through Uri.parse. UTF-8 is
					// always supported, so the empty catch is never reached.
					url = "geo:0,0?q=" + URLEncoder.encode(_event.location, "UTF-8");
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					EventDetailActivity.this.startActivity(intent);
				} catch (UnsupportedEncodingException e) {
				}
				
				
			}
		});
        
        // Availability
        ((InputGroupView) findViewById(R.id.eventDetail_availability)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_changeAvailability();
			}
		});
        
        // Yes / No / Maybe
        View.OnClickListener acceptOrDeclinedClickListener = new View.OnClickListener() {
        	// Acts like a radio group: all three buttons are cleared, then only the tapped one is
        	// selected.
        	@Override
        	public void onClick(View v) {
        		((ActionbarButton) findViewById(R.id.eventDetail_accept)).setSelected(false);
        		((ActionbarButton) findViewById(R.id.eventDetail_decline)).setSelected(false);
        		((ActionbarButton) findViewById(R.id.eventDetail_maybe)).setSelected(false);
        		((ActionbarButton) v).setSelected(true);
        	
        		if (_event != null) {
        			// Accept maps to STATUS_CONFIRMED, decline to STATUS_CANCELLED and maybe to
        			// STATUS_TENTATIVE.
        			if (v.getId() == R.id.eventDetail_accept) {
        				_event.setSelfAttendeeStatus(ESCalendarEvent.STATUS_CONFIRMED); 
        			}
        			else if (v.getId() == R.id.eventDetail_decline) {
        				_event.setSelfAttendeeStatus(ESCalendarEvent.STATUS_CANCELLED);
        			}
        			else if (v.getId() == R.id.eventDetail_maybe) {
        				_event.setSelfAttendeeStatus(ESCalendarEvent.STATUS_TENTATIVE);
        			}

        			// When the screen below is the week view, it is reloaded with the changed
        			// event before this screen closes.
        			if (ActivityHelper.getPreviousActivity().getClass().equals(WeekCalActivity.class)) {        			
        				((WeekCalActivity)ActivityHelper.getPreviousActivity()).reloadView(_event);
        			}

        			// We're finished here..
        			finish();
        		}
        	}
        };

        ((ActionbarButton) findViewById(R.id.eventDetail_accept)).setOnClickListener(acceptOrDeclinedClickListener);
        ((ActionbarButton) findViewById(R.id.eventDetail_decline)).setOnClickListener(acceptOrDeclinedClickListener);
        ((ActionbarButton) findViewById(R.id.eventDetail_maybe)).setOnClickListener(acceptOrDeclinedClickListener);	
       
		// Fills the views right away. The resume that the framework runs afterwards finds the
		// global already cleared and changes nothing.
		onResume();
	}
	
	/**
	 * Maps the current availability to the values "0", "1" and "2" in the availability values
	 * array, so the matching choice is preselected. Any other availability leaves txt null.
	 */
	private void _changeAvailability() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.event_availability);
	    
	    String txt = null;
	    
	    if(_event.availability == ESCalendarEvent.AVAILABILITY_BUSY) txt = "0";
	    else if(_event.availability == ESCalendarEvent.AVAILABILITY_FREE) txt = "1";
	    else if(_event.availability == ESCalendarEvent.AVAILABILITY_TENTATIVE) txt = "2";

	    String[] array = getResources().getStringArray(R.array.settings_autocolors_availability_values);
	    
	    builder.setSingleChoiceItems(R.array.settings_autocolors_availability, ArrayUtils.getIndexInCharSeqArray(array, txt), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reverse mapping of the chosen row: for example, a value of "1" sets
					// AVAILABILITY_FREE.
					String av = getResources().getStringArray(R.array.settings_autocolors_availability_values)[which];
					if(av.equals("0")) _event.availability = ESCalendarEvent.AVAILABILITY_BUSY;
					else if(av.equals("1")) _event.availability = ESCalendarEvent.AVAILABILITY_FREE;
					else if(av.equals("2")) _event.availability = ESCalendarEvent.AVAILABILITY_TENTATIVE;
					
					String[] fields = new String[] { ESCalendarEvent.CALENDARCONTRACT_EVENT_AVAILABILITY };
					// Only the availability column is written back to the calendar event.
					_event.update(fields);
					// The row shows the new availability at once.
					((InputGroupView) findViewById(R.id.eventDetail_availability)).setText(getResources().getStringArray(R.array.settings_autocolors_availability)[which]);
					
					
					dialog.dismiss();
				}
			});
	    
	    // Cancel closes the dialog and leaves the availability unchanged.
	    builder.setNegativeButton(R.string.cancel,
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	dialog.dismiss();
            }
        });
	    
	    
	    builder.create().show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs only when a new event was handed over. Clearing the global means a later resume
		// with nothing new keeps the views that are already shown.
		if(Globals.intentCalendarEvent != null) {
			_event = Globals.intentCalendarEvent;
			Globals.intentCalendarEvent = null;
			
			// Check emoji
			String title = _event.title;
	       	// When the event carries an emoji, the emoji is removed from the title and shown as an
	       	// image next to it.
	       	String foundEmoji = Emojis.getEmojiFromEvent(_event);
	       	if(foundEmoji != null) {
	       		Drawable drawable = Emojis.getEmojiDrawable(foundEmoji);
				title = Emojis.getEventTitleWithoutEmoji(_event, foundEmoji);
				
	       		((ImageView) findViewById(R.id.detail_emoji)).setVisibility(View.VISIBLE);
	       		((ImageView) findViewById(R.id.detail_emoji)).setImageDrawable(drawable);
	       	} else {
				((ImageView) findViewById(R.id.detail_emoji)).setVisibility(View.GONE);
			}
					
			// Set title
			((TextView) findViewById(R.id.eventDetail_title)).setText(title);
			
			// Agenda items
			if(_event.calendar != null) {
				((InputGroupView) findViewById(R.id.eventDetail_agenda)).setText(_event.calendar.name);
				((EventColorView) findViewById(R.id.eventDetail_agendaColor)).setColor(_event.calendar.color);
			}
			
			// The date format gets the begin calendar's time zone, so the dates show in the
			// event's zone.
			DateFormat fm = DateFormatter.getInstance(1);
			fm.setTimeZone(_event.getBeginDateCalendar().getTimeZone());
			String str = fm.format(_event.getBeginDateCalendar().getTime());
			
            String timeBegin = DateFormatter.getTimeFromDate(_event.getBeginDateCalendar(), false);
            String timeEnd = DateFormatter.getTimeFromDate(_event.getEndDateCalendar(), false);
            
            // Traced cases: all-day on one day gives "D1"; all-day over several days gives "D1 -
            // D2"; timed on one day gives "D1 T1 - T2"; timed over several days gives "D1 T1 - D2
            // T2", because the dash before the end time is dropped.
            if(_event.allDay){
            	if(!DateHelper.isSameDay(_event.getBeginDateCalendar(), _event.getEndDateCalendar())){
            		str += " - " + fm.format(_event.getEndDateCalendar().getTime());
            	}
            } else {
            	str += " " + timeBegin;
            	
            	String dash = " -";
            	if(!DateHelper.isSameDay(_event.getBeginDateCalendar(), _event.getEndDateCalendar())){
            		dash = "";
            		str += " - " + fm.format(_event.getEndDateCalendar().getTime());
            	}
            	str += dash + " " + timeEnd;

            }
            
            // Set date
            ((TextView) findViewById(R.id.eventDetail_date)).setText(str+"\n");
            
            // Notes
            String description = ColorFactory.getColorizedEventDescription(_event, false);
            // The notes row is hidden when the colorized description is empty.
            if(description.length() > 0) {
            	((InputGroupView) findViewById(R.id.eventDetail_notes)).setText(description);
            	((InputGroupView) findViewById(R.id.eventDetail_notes)).setVisibility(View.VISIBLE);
            } else {
            	((InputGroupView) findViewById(R.id.eventDetail_notes)).setVisibility(View.GONE);
            }
            
            // Location
            InputGroupView locationtextView = (InputGroupView) findViewById(R.id.eventDetail_location);

            // A null or empty location hides the row, so the maps click handler can only be
            // reached when a location exists.
            if (_event.location != null && _event.location.length() > 0) {
            	locationtextView.setVisibility(View.VISIBLE);
            	// Wrapped in underline tags so the text reads as a link to the maps search.
            	locationtextView.setText("<u>" + _event.location + "</u>", true);
            }
            else {
            	locationtextView.setVisibility(View.GONE);
            }
            
            // Availability
            final InputGroupView availabilityGroup = (InputGroupView) findViewById(R.id.eventDetail_availability);
            if(_event.availability == ESCalendarEvent.AVAILABILITY_BUSY) {
            	availabilityGroup.setText(getString(R.string.event_busy));
            } else if(_event.availability == ESCalendarEvent.AVAILABILITY_FREE) {
            	availabilityGroup.setText(getString(R.string.event_free));
            } else if(_event.availability == ESCalendarEvent.AVAILABILITY_TENTATIVE) {
            	availabilityGroup.setText(getString(R.string.event_tentative));
            }
            
            // On legacy providers the availability row only shows the value and can't be tapped.
            if(ESCalendarEvent.IS_LEGACY){
            	availabilityGroup.setShowArray(false);
            	availabilityGroup.setClickable(false);
            }
            
            // Button
            if(!_event.isEditable()) {
            	((Button) findViewById(R.id.eventDetail_editBtn)).setVisibility(View.GONE);
            	// Events that can't be edited hide both the edit button and the availability row.
            	availabilityGroup.setVisibility(View.GONE);
            } else {
            	((Button) findViewById(R.id.eventDetail_editBtn)).setVisibility(View.VISIBLE);
            	availabilityGroup.setVisibility(View.VISIBLE);
            }

            // Attendee rows depend on the event that was just set, so they are rebuilt last.
            _reloadAttendees();
            
		}
	}
	
	/**
	 * Every attendee row and the reply buttons are hidden first, so rows from an earlier event
	 * don't stay visible. After that, only the groups that have names are shown again.
	 */
	private void _reloadAttendees() {
		// hide attendee rows...
		findViewById(R.id.eventInfoInviationAccepted).setVisibility(View.GONE);
		findViewById(R.id.eventInfoInviationDeclined).setVisibility(View.GONE);
		findViewById(R.id.eventInfoInviationMaybe).setVisibility(View.GONE);
		findViewById(R.id.eventInfoInviationNoResponse).setVisibility(View.GONE);
		findViewById(R.id.eventInfoInviationFrom).setVisibility(View.GONE);
		
		// Hide the actionbuttons row
		findViewById(R.id.eventDetail_actionButtons).setVisibility(View.GONE);

		// Only show the rows for non-local calendars with attendees
		if (!_event.calendar.getIsLocal() && _event.hasAttendees()) {

			ArrayList<String> accepted = new ArrayList<String>();
			ArrayList<String> declined = new ArrayList<String>();
			ArrayList<String> noresponse = new ArrayList<String>();
			ArrayList<String> maybe = new ArrayList<String>();

			// Reply buttons appear only when we aren't the organizer. The button that matches the
			// current status is preselected, and any other status leaves none selected.
			if (_event.areWeOrganizer() == false) {
				// We're not the organizer, so show the actionbuttons as well
				findViewById(R.id.eventDetail_actionButtons).setVisibility(View.VISIBLE);

				// Now select the button matching the current status
				ActionbarButton btnToSelect = null;
				if (_event.status == ESCalendarEvent.STATUS_CANCELLED) {
					btnToSelect = ((ActionbarButton) findViewById(R.id.eventDetail_decline));
				}
				else if (_event.status == ESCalendarEvent.STATUS_CONFIRMED) {
					btnToSelect = ((ActionbarButton) findViewById(R.id.eventDetail_accept));

				}
				else if (_event.status == ESCalendarEvent.STATUS_TENTATIVE) {
					btnToSelect = ((ActionbarButton) findViewById(R.id.eventDetail_maybe));
				}

				if (btnToSelect != null) {
					btnToSelect.setSelected(true);
				}
			}

			// The organizer fills the "from" row, but only when that isn't us. Everyone else is
			// sorted by status, and any status other than accepted, declined or tentative counts
			// as no response.
			for (ESCalendarEventAttendee att : _event.getAttendees()) {
				if (att.isOrganizer()) {
					if (_event.areWeOrganizer() == false) {
						findViewById(R.id.eventInfoInviationFrom).setVisibility(View.VISIBLE);
						((InputGroupView) findViewById(R.id.eventInfoInviationFrom)).setText(att.name);
					}
				}
				else {
					if (att.status == ESCalendarEventAttendee.CALENDARCONTRACT_ATTENDEE_STATUS_ACCEPTED) {
						accepted.add(att.name);
					}
					else if (att.status == ESCalendarEventAttendee.CALENDARCONTRACT_ATTENDEE_STATUS_DECLINED) {
						declined.add(att.name);
					}
					else if (att.status == ESCalendarEventAttendee.CALENDARCONTRACT_ATTENDEE_STATUS_TENTATIVE) {
						maybe.add(att.name);	
					}
					else {
						noresponse.add(att.name);
					}
				}
			}

			// Names are joined with newlines, one per line.
			if (accepted.size() > 0) {
				findViewById(R.id.eventInfoInviationAccepted).setVisibility(View.VISIBLE);
				((InputGroupView) findViewById(R.id.eventInfoInviationAccepted)).setText(TextUtils.join("\n", accepted));
			}

			if (declined.size() > 0) {
				findViewById(R.id.eventInfoInviationDeclined).setVisibility(View.VISIBLE);
				((InputGroupView) findViewById(R.id.eventInfoInviationDeclined)).setText(TextUtils.join("\n", declined));
			}

			if (maybe.size() > 0) {
				findViewById(R.id.eventInfoInviationMaybe).setVisibility(View.VISIBLE);
				((InputGroupView) findViewById(R.id.eventInfoInviationMaybe)).setText(TextUtils.join("\n", maybe));
			}

			if (noresponse.size() > 0) {
				findViewById(R.id.eventInfoInviationNoResponse).setVisibility(View.VISIBLE);
				((InputGroupView) findViewById(R.id.eventInfoInviationNoResponse)).setText(TextUtils.join("\n", noresponse));

			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Leaves the shared activity list before the framework tears the activity down.
		ActivityHelper.remove(this);
		
		super.onDestroy();
	}
	
}
