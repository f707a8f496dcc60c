/*
 * List entry for one calendar event on a specific day, used by the day adapter. The constructor
 * fixes that day, either as a pager start date plus an offset or as a given calendar, and builds
 * the popup listener. getView inflates a new row on each call, fills in the color, the emoji-free
 * title, the time text and the icons, and keeps the time, title and details views in fields.
 * setTimeString and the popup callbacks later use those fields, so they only work after getView
 * has run. Tapping the details area highlights the row and opens an EventPopup. Choosing the event
 * opens the detail screen through Globals.intentCalendarEvent, and dismissing the popup restores
 * the row colors.
 */
package com.selrevel.weekcalfree.widgets.listview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.EventDetailActivity;
import com.selrevel.weekcalfree.adapters.ListViewDayAdapter;
import com.selrevel.weekcalfree.events.EventPopupListener;
import com.selrevel.weekcalfree.factories.ColorFactory;
import com.selrevel.weekcalfree.helpers.DateFormatter;
import com.selrevel.weekcalfree.helpers.DateHelper;
import com.selrevel.weekcalfree.helpers.Emojis;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.interfaces.ListItemInterface;
import com.selrevel.weekcalfree.layouts.EventPopup;
import com.selrevel.weekcalfree.layouts.Popup;
import com.selrevel.weekcalfree.views.MiniMonthView;
import com.selrevel.weekcalfree.widgets.EventColorView;
import com.telnetro.providers.calendars.ESCalendarEvent;

import java.util.Calendar;

public class ListViewItem implements ListItemInterface {
	public static String	HOUR_NOTATION_12	= "12";
	public static String	HOUR_NOTATION_24	= "24";
	/**
	 * These values select a branch in getTimeString: start time only, end time only, or both.
	 */
	public static int		DATE_TYPE_START		= 1, DATE_TYPE_END = 2, DATE_TYPE_NORMAL = 3;
	public ESCalendarEvent	_event;
	private Context			_context;
	private TextView		_listViewTimeTextField;
	private TextView		_listViewTitleTextField;
	private LinearLayout	_listViewRowDetails;
	private EventPopup		_popup						= null;
	private Calendar		_monthCalendar				= null;
	private Calendar		_itemCalendar				= null;
	private EventPopupListener			_eventPopupListener;
	
	public ListViewItem(Context context, ESCalendarEvent event, int position) {
		_context = context;
		_event = event;
		// Cloned so that add does not move the shared pager calendar. Example: a pager start of 1
		// March with position 3 gives 4 March.
		_itemCalendar = (Calendar) Globals.viewPagerBeginCalendar.clone();
		_itemCalendar.add(Calendar.DAY_OF_YEAR, position);
		_create();
	}
	
	public ListViewItem(Context context, ESCalendarEvent event, int position, Calendar monthCalendar) {
		_context = context;
		_event = event;
		// Here position is not used; the item's day is a copy of the given calendar.
		_itemCalendar = (Calendar) monthCalendar.clone();
		_create();
	}
	
	/**
	 * Only builds the listener; it touches no views, so it is safe to call before getView.
	 */
	public void _create() {
		_eventPopupListener = new EventPopupListener() {
			@Override
			public void onEventSelected(Popup popup, ESCalendarEvent event) {
				// The event is handed to the detail screen through the static Globals field rather
				// than through the intent. After dismissing, the listener's own onPopupDismissed
				// is called to undo the highlight and release the popup.
				Intent intent = new Intent(popup.getContentView().getContext(), EventDetailActivity.class);
				Globals.intentCalendarEvent = event;
				_context.startActivity(intent);
				popup.dismiss();
				_eventPopupListener.onPopupDismissed(popup);
			}
			
			@Override
			public void onEventEditSelected(Popup popup, ESCalendarEvent event, boolean editInstanceOnly) {
				// Only closes the popup; this method itself neither resets the row highlight nor
				// clears _popup.
				popup.dismiss();
			}
			
			@Override
			public void onPopupDismissed(Popup popup) {
				// Undoes the click highlight (0 is a transparent background), then destroys and
				// clears _popup, which therefore must be non-null when this runs.
				_listViewTitleTextField.setTextColor(_context.getResources().getColor(R.color.dark_gray));
				_listViewRowDetails.setBackgroundColor(0);
				_popup.onDestroy();
				_popup = null;
			}
			
		};
	}
	
	@Override
	public int getViewType() {
		return ListViewDayAdapter.TYPE_LIST_ITEM;
	}
	
	@Override
	public View getView(Context context, View convertView) {
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh layout is inflated on every call and convertView is ignored, so the fields below
		// always point to the latest row.
		View listViewRow = vi.inflate(R.layout.listview_item, null);
		EventColorView _colorView = (EventColorView) listViewRow.findViewById(R.id.colorIcon);
		_listViewTimeTextField = (TextView) listViewRow.findViewById(R.id.time);
		_listViewTitleTextField = (TextView) listViewRow.findViewById(R.id.title);
		ImageView _emojiImageView = (ImageView) listViewRow.findViewById(R.id.listViewRowEmoji);
		ImageView _recurringIcon = (ImageView) listViewRow.findViewById(R.id.icon_iconsRecurring);
		ImageView _alarmIcon = (ImageView) listViewRow.findViewById(R.id.icon_iconsAlarm);
		ImageView _attendeesIcon = (ImageView) listViewRow.findViewById(R.id.icon_iconsInvitees);
		_listViewRowDetails = (LinearLayout) listViewRow.findViewById(R.id.listViewRowDetails);
		// Set color for event
		_colorView.setColor(ColorFactory.getColorForEvent(_event));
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
		_listViewTitleTextField.setText(title);
		// Set time for event
		if (!_event.showAsAllDay() && !MiniMonthView.isEventShorterThan24AndMultipleDay(_event))
			setTimeString(DATE_TYPE_NORMAL);
		else {
			// Reaching here means the event is shown as all-day, or is a multi-day event shorter
			// than 24 hours. Real all-day events get the all-day label in small text.
			if (_event.allDay) {
				_listViewTimeTextField.setTextSize(9);
				_listViewTimeTextField.setText(listViewRow.getResources().getString(R.string.all_day));
			}
			else {
				Calendar start = MiniMonthView.getCalendarStartForEvent(_event);
				Calendar end = MiniMonthView.getCalendarEndForEvent(_event);
				// Example: for an event from 22:00 Monday to 02:00 Tuesday, Monday's row shows the
				// start time followed by "...", and Tuesday's row shows "..." followed by the end
				// time. A day strictly between start and end gets the all-day label.
				if (DateHelper.isSameDay(_itemCalendar, start)) {
					setTimeString(DATE_TYPE_START);
				}
				else if (DateHelper.isSameDay(_itemCalendar, end)) {
					setTimeString(DATE_TYPE_END);
				}
				else {
					_listViewTimeTextField.setTextSize(9);
					_listViewTimeTextField.setText(listViewRow.getResources().getString(R.string.all_day));
				}
			}
		}
		// Set recurring icon
		if (_event.isRecurring())
			_recurringIcon.setVisibility(View.VISIBLE);
		// Set alarm icon
		if (_event.hasAlarm)
			_alarmIcon.setVisibility(View.VISIBLE);
		// Set attendees icon
		if (_event.hasAttendees())
			_attendeesIcon.setVisibility(View.VISIBLE);
		// The tap highlights the title and background before the popup opens; onPopupDismissed
		// reverses both.
		_listViewRowDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_listViewTitleTextField.setTextColor(Color.WHITE);
				_listViewRowDetails.setBackgroundColor(_context.getResources().getColor(R.color.selection));
				_showPopup(v, _event);
			}
		});
		return listViewRow;
	}
	
	public void setTimeString(int type) {
		// Find out if 12h or 24h is set
		String hourNotation = Settings.System.getString(_context.getContentResolver(), Settings.System.TIME_12_24);
		// The base size is 14, and it drops to 11 when the system setting is 12-hour. A null
		// setting keeps 14.
		_listViewTimeTextField.setTextSize(14);
		if (hourNotation != null && hourNotation.equalsIgnoreCase(HOUR_NOTATION_12)) {
			_listViewTimeTextField.setTextSize(11);
		}
		_listViewTimeTextField.setText(getTimeString(type));
	}
	
	public String getTimeString(int stringType) {
		String dateString = "";
		// The cases use the literal values of the DATE_TYPE constants. Any other type returns an
		// empty string.
		switch (stringType) {
		case 1:
			dateString = DateFormatter.getTimeFromDate(DateHelper.dateToCalendar(_event.getBeginDateCalendar().getTime()), false) + "\n...";
			break;
		case 2:
			dateString = "...\n" + DateFormatter.getTimeFromDate(DateHelper.dateToCalendar(_event.getEndDateCalendar().getTime()), false);
			break;
		case 3:
			dateString = DateFormatter.getTimeFromDate(DateHelper.dateToCalendar(_event.getBeginDateCalendar().getTime()), false) + "\n" + DateFormatter.getTimeFromDate(DateHelper.dateToCalendar(_event.getEndDateCalendar().getTime()), false);
			break;
		}
		return dateString;
	}
	
	@Override
	public String setToString() {
		return "[ListViewItem] " + _event.toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equality is by event id only; obj must be a ListViewItem, or the cast fails.
		return (_event.id == (((ListViewItem) obj)._event.id));
	}
	
	private void _showPopup(View view, ESCalendarEvent event) {
		// Any earlier popup is destroyed first, so each item holds at most one popup.
		if (_popup != null)
			_popup.onDestroy();
		_popup = new EventPopup(_context);
		_popup.setCalendarEvent(event);
		_popup.setOnEventPopupListener(_eventPopupListener);
		_popup.show(view);
	}
}
