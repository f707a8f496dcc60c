/*
 * Shows a full-width popup describing one calendar event: an optional emoji, the title, a colour,
 * a date and time line, the location and icons for alarm, recurrence and invitees, with buttons
 * that report to the EventPopupListener. setCalendarEvent fills the views and sets the height, so
 * it should run before show, because Popup.show places the window by its current height. Closing
 * goes through a short UITimer so that a show() on the same popup, such as a tap on another event,
 * can cancel a close that is still pending. The action bar is shown with the popup and hidden only
 * when the close really runs.
 */
package com.selrevel.weekcalfree.layouts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.factories.ColorFactory;
import com.selrevel.weekcalfree.helpers.DateFormatter;
import com.selrevel.weekcalfree.helpers.DateHelper;
import com.selrevel.weekcalfree.helpers.Emojis;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.events.EventAction;
import com.selrevel.weekcalfree.widgets.EventColorView;
import com.telnetro.events.UITimerEvent;
import com.telnetro.providers.calendars.ESCalendarEvent;
import com.telnetro.utils.DisplayUtils;
import com.telnetro.utils.UITimer;

import java.text.DateFormat;

public class EventPopup extends Popup
{
	private ESCalendarEvent _event;
	private UITimer _dismissTimer = null;
	
	public EventPopup(Context context)
	{
		super(context);
		// -1 is ViewGroup.LayoutParams.MATCH_PARENT. Together with the content width of
		// Globals.screenWidth below and the xPos of 0 that Popup.show forces for this class, the
		// popup spans the screen.
		setWidth(-1);
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)_contentLayout.getLayoutParams();
		lp.width = Globals.screenWidth;
		_contentLayout.setLayoutParams(lp);

		LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.event_popup, _contentLayout);
		
		Button btn = (Button)_contentView.findViewById(R.id.eventPopup_button);
		
		RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams)btn.getLayoutParams();
		// 50 dp leaves room on the right for the edit button; setCalendarEvent sets this to 12 dp
		// for events that cannot be edited.
		lp1.rightMargin = DisplayUtils.dpToPx(50, context);
		btn.setLayoutParams(lp1);
			
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// This replaces the click handler Popup put on the same button, so a tap reports
				// onEventSelected and not onPopupClicked.
				if (_listener != null)
					_listener.onEventSelected((EventPopup)_self, _event);
			}
		});
		
		((ImageButton)_contentView.findViewById(R.id.eventPopup_edit)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The listener is told first; the edit starts whether or not a listener is set.
				if (_listener != null)
					_listener.onEventEditSelected((EventPopup)_self, _event, true);
								
				EventAction.editEvent(_event);
			}
		});
	}
	
	@Override
	public void show(View view, int minY)
	{
		super.show(view, minY);
		// Cancelling after super.show means a dismiss() issued just before, for example by Popup's
		// outside-touch interceptor, does not close the popup being shown again.
		cancelDismissal();
		Globals.actionBar.show(this);
	}
	
	// Dismissal is deferred briefly so that a following show() can cancel it.
	public void dismiss()
	{
		// Clearing an earlier timer keeps at most one pending close, which runs after the 50 given
		// to UITimer unless show() or cancelDismissal() comes first.
		cancelDismissal();
		_dismissTimer = new UITimer(new UITimerEvent()
		{
			@Override
			public void onFinished(UITimer timer)
			{
				_forceDismiss();				
			}
		}, 50);
	}
	
	private void _forceDismiss()
	{
		super.dismiss();
		_dismissTimer = null;
		Globals.actionBar.hide();
	}
	public void cancelDismissal()
	{
		if (_dismissTimer != null)
		{
			_dismissTimer.cancel();
			_dismissTimer = null;
		}
	}
	public void setCalendarEvent(ESCalendarEvent event)
	{
		_event = event;

		TextView titleText = (TextView)_contentView.findViewById(R.id.eventPopup_title);
		// When an emoji is found it is shown as an image and removed from the title text;
		// otherwise the emoji view is taken out of the layout.
		String title = _event.title;
		String foundEmoji = Emojis.getEmojiFromEvent(_event);
		if (foundEmoji != null)
		{
			Drawable drawable = Emojis.getEmojiDrawable(foundEmoji);
			title = Emojis.getEventTitleWithoutEmoji(_event, foundEmoji);
			((ImageView)_contentView.findViewById(R.id.eventPopup_emoji)).setVisibility(View.VISIBLE);
			((ImageView)_contentView.findViewById(R.id.eventPopup_emoji)).setImageDrawable(drawable);
		}
		else
		{
			((ImageView)_contentView.findViewById(R.id.eventPopup_emoji)).setVisibility(View.GONE);
		}
		titleText.setText(title);
		
		EventColorView icon = (EventColorView)_contentView.findViewById(R.id.eventPopup_color);
			
		icon.setColor(ColorFactory.getColorForEvent(event));
		
		TextView descrText = (TextView)_contentView.findViewById(R.id.eventPopup_description);

		DateFormat fm = DateFormatter.getInstance(1);
		// The formatter uses the begin date's time zone so that the printed day matches the
		// event's own calendar.
		fm.setTimeZone(_event.getBeginDateCalendar().getTimeZone());
		String str = fm.format(_event.getBeginDateCalendar().getTime());
		// All-day events show only dates, and a range only when they span more than one day. Timed
		// events show the begin date, begin time, " - ", then the end date when it is another day,
		// then the end time.
		if (event.allDay)
		{
			if (!DateHelper.isSameDay(event.getBeginDateCalendar(), event.getEndDateCalendar()))
				str += " - " + fm.format(_event.getEndDateCalendar().getTime());
		}
		else
		{
			str += " " + DateFormatter.getTimeFromDate(_event.getBeginDateCalendar(), false) + " - ";
			
			if (!DateHelper.isSameDay(event.getBeginDateCalendar(), event.getEndDateCalendar()))
				str += fm.format(_event.getEndDateCalendar().getTime()) + " ";
			
			str += DateFormatter.getTimeFromDate(_event.getEndDateCalendar(), false);
		}
		
		descrText.setText(str);
		// The height is in dp: DEFAULT_HEIGHT of 63, plus 15 for a location line, so 78 dp with a
		// location. It is converted to pixels before setHeight.
		int h = DEFAULT_HEIGHT;
		
		if (_event.location != null && _event.location.length() > 0)
		{
			((TextView)_contentView.findViewById(R.id.eventPopup_location)).setText(_event.location);
			((TextView)_contentView.findViewById(R.id.eventPopup_location)).setVisibility(View.VISIBLE);
			h += 15;
		}
		else
			((TextView)_contentView.findViewById(R.id.eventPopup_location)).setVisibility(View.GONE);
		
		setHeight(DisplayUtils.dpToPx(h, _contentView.getContext()));
		
		_contentView.findViewById(R.id.eventPopup_iconsAlarm).setVisibility(event.hasAlarm ? View.VISIBLE : View.GONE);
		_contentView.findViewById(R.id.eventPopup_iconsRecurring).setVisibility(event.isRecurring() ? View.VISIBLE : View.GONE);
		_contentView.findViewById(R.id.eventPopup_iconsInvitees).setVisibility(event.hasAttendees() ? View.VISIBLE : View.GONE);
		
		// Both branches set the edit button, its line and the margin, because the popup is reused
		// for different events. Without an edit button the main button reaches to 12 dp from the
		// edge.
		if (!event.isEditable())
		{
			_contentView.findViewById(R.id.eventPopup_edit_line).setVisibility(View.GONE);
			_contentView.findViewById(R.id.eventPopup_edit).setVisibility(View.GONE);
			Button btn = (Button)_contentView.findViewById(R.id.eventPopup_button);
			
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)btn.getLayoutParams();
			lp.rightMargin = DisplayUtils.dpToPx(12, getContentView().getContext());
			btn.setLayoutParams(lp);
				
		}
		else
		{
			_contentView.findViewById(R.id.eventPopup_edit_line).setVisibility(View.VISIBLE);
			_contentView.findViewById(R.id.eventPopup_edit).setVisibility(View.VISIBLE);
			Button btn = (Button)_contentView.findViewById(R.id.eventPopup_button);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)btn.getLayoutParams();
			lp.rightMargin = DisplayUtils.dpToPx(50, getContentView().getContext());
			btn.setLayoutParams(lp);
		}
	}
	
	public ESCalendarEvent getCalendarEvent()
	{
		return _event;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		_event = null;
	}
}
