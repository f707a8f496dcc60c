/*
 * Reusable row view for an event list. The constructor inflates the row layout once, looks up its
 * child views, and wires a popup listener and click handlers. setCalendarEvent then rebinds every
 * visible part, so the same view can show a different event. An optional header with weekday and
 * date appears above the event and uses the today color when the event starts today. Tapping the
 * details area highlights the row and opens an EventPopup. Selecting the event opens the detail
 * screen, and onEventEditSelected opens the input screen; both hand the event over through
 * Globals.intentCalendarEvent. setCalendarEvent must run before any tap, since the click handler
 * uses the stored event.
 */
package com.selrevel.weekcalfree.widgets.listview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.EventDetailActivity;
import com.selrevel.weekcalfree.activities.InputActivity;
import com.selrevel.weekcalfree.events.EventPopupListener;
import com.selrevel.weekcalfree.factories.ColorFactory;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.helpers.DateFormatter;
import com.selrevel.weekcalfree.helpers.DateHelper;
import com.selrevel.weekcalfree.helpers.Emojis;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.layouts.EventPopup;
import com.selrevel.weekcalfree.layouts.Popup;
import com.selrevel.weekcalfree.widgets.EventColorView;
import com.telnetro.providers.calendars.ESCalendarEvent;

import java.text.DateFormat;

public class ListViewRowView extends RelativeLayout {
	private LinearLayout	_listViewRow;
	/**
	 * Protected so that ListViewInDayViewRow can hide the details area in header mode.
	 */
	protected LinearLayout	_listViewRowDetails;
	private RelativeLayout	_listViewRowHeader;
	/**
	 * Protected so that ListViewInDayViewRow can write header text into the day label.
	 */
	protected TextView		_dayTextView;
	private TextView		_dateTextView;
	private TextView		_listViewTimeTextField, _listViewTitleTextField;
	private ImageView		_recurringIcon, _alarmIcon, _attendeesIcon, _emojiImageView;
	private View			_horizontalLineView;
	private EventColorView	_colorView;
	private EventPopup		_popup						= null;
	private EventPopupListener			_eventPopupListener;
	private Context			_context;
	private ESCalendarEvent	_event;
	
	public ListViewRowView(Context context) {
		super(context);
		_context = context;
		LayoutInflater vi = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_listViewRow = (LinearLayout) vi.inflate(R.layout.listview_row, null);
		addView(_listViewRow, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		_eventPopupListener = new EventPopupListener() {
			@Override
			public void onEventSelected(Popup popup, ESCalendarEvent event) {
				Intent intent = new Intent(popup.getContentView().getContext(), EventDetailActivity.class);
				Globals.intentCalendarEvent = event;
				_context.startActivity(intent);
				popup.dismiss();
				// Calls the dismissal handler directly so the highlight is undone and _popup is
				// released after launching the detail screen.
				_eventPopupListener.onPopupDismissed(popup);
			}
			
			@Override
			public void onPopupDismissed(Popup popup) {
				// Undoes the click highlight (0 is a transparent background), then destroys and
				// clears _popup, which must be non-null at this point.
				_listViewTitleTextField.setTextColor(getResources().getColor(R.color.dark_gray));
				_listViewRowDetails.setBackgroundColor(0);
				_popup.onDestroy();
				_popup = null;
			}
		};
		_listViewRowHeader = (RelativeLayout) _listViewRow.findViewById(R.id.listViewRowHeader);
		_listViewTimeTextField = (TextView) _listViewRow.findViewById(R.id.time);
		_listViewTitleTextField = (TextView) _listViewRow.findViewById(R.id.title);
		_dayTextView = (TextView) _listViewRow.findViewById(R.id.day);
		_dateTextView = (TextView) _listViewRow.findViewById(R.id.date);
		_recurringIcon = (ImageView) _listViewRow.findViewById(R.id.icon_iconsRecurring);
		_alarmIcon = (ImageView) _listViewRow.findViewById(R.id.icon_iconsAlarm);
		_attendeesIcon = (ImageView) _listViewRow.findViewById(R.id.icon_iconsInvitees);
		_colorView = (EventColorView) _listViewRow.findViewById(R.id.colorIcon);
		_emojiImageView = (ImageView) _listViewRow.findViewById(R.id.listViewRowEmoji);
		_horizontalLineView = _listViewRow.findViewById(R.id.hor_line);
		_listViewRowDetails = (LinearLayout) _listViewRow.findViewById(R.id.listViewRowDetails);
		// An empty listener still makes the header clickable, so taps on it are consumed and open
		// no popup.
		_listViewRowHeader.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		_listViewRowDetails.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_listViewTitleTextField.setTextColor(Color.WHITE);
				_listViewRowDetails.setBackgroundColor(getResources().getColor(R.color.selection));
				_showPopup(v, _event);
			}
		});
	}
	
	/**
	 * Opens the input screen for the event, then closes and releases the popup; _popup must be
	 * non-null when this is called.
	 */
	public void onEventEditSelected(Popup popup, ESCalendarEvent event, boolean editInstanceOnly) {
		Intent intent = new Intent(popup.getContentView().getContext(), InputActivity.class);
		Globals.intentCalendarEvent = event;
		_context.startActivity(intent);
		popup.dismiss();
		_popup.onDestroy();
		_popup = null;
	}
	
	/**
	 * Each visibility is set in both directions, so a reused row never keeps the previous event's
	 * header, emoji or icons.
	 */
	public void setCalendarEvent(ESCalendarEvent event, Boolean showHeader) {
		// Set calendar data
		_event = event;
		// Set color view
		_colorView.setColor(ColorFactory.getColorForEvent(_event));
		if (showHeader) {
			// The "EEEE" pattern gives the full weekday name of the event's start.
			_dayTextView.setText(DateFactory.getDateFormattedString(event.getBeginDateCalendar().getTime(), "EEEE"));
			DateFormat df = DateFormatter.getInstance(1);
			_dateTextView.setText(df.format(event.getBeginDateCalendar().getTime()));
			// Comparing the start day with the current calendar chooses the today color or the
			// neutral gray for both header labels.
			if (DateHelper.isSameDay(_event.getBeginDateCalendar(), DateFactory.getCalendarInstance())) {
				_dayTextView.setTextColor(getContext().getResources().getColor(R.color.today));
				_dateTextView.setTextColor(getContext().getResources().getColor(R.color.today));
			}
			else {
				_dayTextView.setTextColor(getContext().getResources().getColor(R.color.medium_light_gray));
				_dateTextView.setTextColor(getContext().getResources().getColor(R.color.medium_light_gray));
			}
			_listViewRowHeader.setVisibility(View.VISIBLE);
			_horizontalLineView.setVisibility(View.VISIBLE);
		}
		else {
			_listViewRowHeader.setVisibility(View.GONE);
			_horizontalLineView.setVisibility(View.GONE);
		}
		// Set title for event (without emoji if present)
		String title = _event.title;
		String foundEmoji = Emojis.getEmojiFromEvent(_event);
		// If emoji was found
		if (foundEmoji != null) {
			title = Emojis.getEventTitleWithoutEmoji(_event, foundEmoji);
			// Set emoji icon for event
			_emojiImageView.setImageBitmap(Emojis.getEmojiBitmap(foundEmoji));
			_emojiImageView.setVisibility(View.VISIBLE);
		}
		else
			_emojiImageView.setVisibility(View.GONE);
		// Find out if 12h or 24h is set
		String hourNotation = Settings.System.getString(_context.getContentResolver(), Settings.System.TIME_12_24);
		// Get time text
		if (event.allDay) {
			// The size is set in SP explicitly. The 12-hour case below uses the one-argument
			// overload, which is also SP.
			_listViewTimeTextField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
			_listViewTimeTextField.setText(getResources().getString(R.string.all_day));
		}
		else {
			_listViewTimeTextField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			if (hourNotation != null && hourNotation.equalsIgnoreCase(ListViewItem.HOUR_NOTATION_12)) {
				_listViewTimeTextField.setTextSize(11);
			}
			// Non-all-day events show the start and end times on two lines, whatever their span.
			_listViewTimeTextField.setText(DateFormatter.getTimeFromDate(DateHelper.dateToCalendar(event.getBeginDateCalendar().getTime()), false) + "\n" + DateFormatter.getTimeFromDate(DateHelper.dateToCalendar(event.getEndDateCalendar().getTime()), false));
		}
		// Set recurring icon
		if (!event.isRecurring())
			_recurringIcon.setVisibility(View.GONE);
		else
			_recurringIcon.setVisibility(View.VISIBLE);
		// Set alarm icon
		if (!event.hasAlarm)
			_alarmIcon.setVisibility(View.GONE);
		else
			_alarmIcon.setVisibility(View.VISIBLE);
		// Set attendees icon
		if (!event.hasAttendees())
			_attendeesIcon.setVisibility(View.GONE);
		else
			_attendeesIcon.setVisibility(View.VISIBLE);
		// Set title
		_listViewTitleTextField.setText(title);
	}
	
	private void _showPopup(View view, ESCalendarEvent event) {
		// Any earlier popup is destroyed first, so each row holds at most one popup.
		if (_popup != null)
			_popup.onDestroy();
		_popup = new EventPopup(_context);
		_popup.setCalendarEvent(event);
		_popup.setOnEventPopupListener(_eventPopupListener);
		_popup.show(view);
	}
}
