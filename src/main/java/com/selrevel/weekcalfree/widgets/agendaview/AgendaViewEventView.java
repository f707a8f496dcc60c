/*
 * Draws one event row in a day's list. It inflates a TextViewEvent, fills it with the event's
 * title and optional start time, and colors it by event type. All-day events get the event color
 * as background, with white text on dark colors. Timed events keep the day's background and leave
 * the color to a small box that TextViewEvent draws. setCalendarEvent must run before any touch or
 * resetBackgroundColor, since both use the stored event.
 */
package com.selrevel.weekcalfree.widgets.agendaview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.events.CalendarEventListener;
import com.selrevel.weekcalfree.factories.ColorFactory;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.helpers.DateFormatter;
import com.selrevel.weekcalfree.helpers.DateHelper;
import com.selrevel.weekcalfree.helpers.Emojis;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.PreferenceHelper;
import com.telnetro.providers.calendars.ESCalendarEvent;
import com.telnetro.utils.DisplayUtils;

@SuppressLint("NewApi")
public class AgendaViewEventView extends RelativeLayout {
	private ESCalendarEvent _event = null;
	private TextViewEvent _titleView = null;
	public CalendarEventListener event = null;
	private boolean _isToday = false;
	/**
	 * Lets the touch listener reach this view's fields, because the MotionEvent parameter named
	 * event hides the listener field of the same name.
	 */
	private AgendaViewEventView _self = this;

	public AgendaViewEventView(Context context) {
		super(context);
		_titleView =
				(TextViewEvent) ((LayoutInflater)context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.agendaview_day_event, null);
		addView(_titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		super.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, final MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					_self.setBackgroundColor(_self.getContext().getResources().getColor(R.color.event_selection));
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:

					// On UP the highlight stays, the text turns white and the listener gets the
					// row's event. Only CANCEL restores the normal colors.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (_self.event != null) {
							_titleView.setTextColor(Color.WHITE);
							_self.event.onCalendarEventSelected(v, _event);
						}
					} else
						resetBackgroundColor();
					break;

				}
				return true;

			}
		});
	}


	public void resetBackgroundColor() {
		_titleView.setTextColor(Color.BLACK);
		if (_event.allDay) {
			// When the helper's value for the event color is under 190, the text becomes white.
			// Otherwise it stays black from the line above.
			if (DisplayUtils.getMonochroomColor(ColorFactory.getColorForEvent(_event)) < 190) {
				_titleView.setTextColor(Color.WHITE);
			}

			setBackgroundColor(ColorFactory.getColorForEvent(_event));	
			_titleView.shouldDrawBox = false;
		}
		else {
			_titleView.color = ColorFactory.getColorForEvent(_event);
			_titleView.shouldDrawBox = true;
			if (_isToday)
				_self.setBackgroundColor(_self.getContext().getResources().getColor(R.color.today_light));
			else
				_self.setBackgroundColor(_self.getContext().getResources().getColor(R.color.very_light_gray));

		}

		_titleView.forceRedraw();
	}

	public void setCalendarEvent(ESCalendarEvent event) {
		_event = event;
		// Today is judged by the event's begin date, not by the column it sits in.
		_isToday = DateHelper.isSameDay(_event.getBeginDateCalendar(), DateFactory.getCalendarInstance());

		resetBackgroundColor();
		
		//set emoji icon
		String title = event.title;
		
		Log.d("weekcal", "the title: " + title);
		
		// With an emoji, the title becomes the prefix plus the title without the emoji.
		// TextViewEvent.onDraw paints the stored drawable.
		String foundEmoji = Emojis.getEmojiFromEvent(_event);
		if (foundEmoji != null) {
			Drawable drawable = Emojis.getEmojiDrawable(foundEmoji);
			title = Emojis.getEmojiPrefix() + " " + Emojis.getEventTitleWithoutEmoji(_event, foundEmoji);
			_titleView.emojiDrawable = drawable;
		} else {
			_titleView.emojiDrawable = null;
		}
		
		if (event.allDay) {
			_titleView.setText(title);
		} else {
			// When the time preference is off, this blank string is still passed on, and
			// TextViewEvent measures its width to place the emoji.
			String timeStr = "     ";

			if (PreferenceHelper.getShouldShowTimeInAgendaEventViews()) {
				timeStr = "     " + DateFormatter.getTimeFromDate(
						_event.getBeginDateCalendar(), false) + " ";
				if (timeStr.length() == 0)
					return;
			}

			_titleView.timeString = timeStr;

			SpannableString text = new SpannableString(timeStr + title);
			// On Kindle Fire the text is set without spans. Elsewhere the time part is bold and
			// the rest regular, split at timeStr.length().
			if (!Globals.isKindleFire()) {
				text.setSpan(new TextAppearanceSpan(getContext(),
						R.style.BoldStyle), 0, timeStr.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				text.setSpan(new TextAppearanceSpan(getContext(),
						R.style.RegularStyle), timeStr.length(), text.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				_titleView.setText(text, TextView.BufferType.SPANNABLE);	
			} else {
				_titleView.setText(text);
			}

		}
	}

	public ESCalendarEvent getCalendarEvent() {
		return _event;
	}
}
