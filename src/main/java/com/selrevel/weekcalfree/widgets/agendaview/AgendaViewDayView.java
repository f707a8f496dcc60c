/*
 * Shows one day of the agenda: a bold date header at the top and, below it, a list of that day's
 * events fed through an adapter. setCalendar styles the header and background differently for
 * today and stores the day's midnight-to-midnight bounds. addEvent hands each event to the adapter
 * on the UI thread. Holding a press on the header until a 600 timer finishes asks the listener to
 * create a new event. onDestroy cancels the timer and drops the view's references.
 */
package com.selrevel.weekcalfree.widgets.agendaview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.adapters.AgendaViewDayViewAdapter;
import com.selrevel.weekcalfree.events.AgendaViewListener;
import com.selrevel.weekcalfree.events.CalendarEventListener;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.helpers.DateFormatter;
import com.selrevel.weekcalfree.helpers.DateHelper;
import com.selrevel.weekcalfree.layouts.Popup;
import com.telnetro.events.UITimerEvent;
import com.telnetro.providers.calendars.ESCalendarEvent;
import com.telnetro.utils.UITimer;

import java.util.Calendar;

public class AgendaViewDayView extends RelativeLayout {
	private Resources _res = null;
	private ListView _listView = null;
	private AgendaViewDayViewAdapter _adapter = null;
	private TextView _textView = null;
	private Calendar _calendar = null;
	private Calendar _beginCalendar = null;
	private Calendar _endCalendar  = null;
	private CalendarEventListener _event  = null;
	private Popup _smallPopup = null;
	private UITimer _touchTimer = null;

	public AgendaViewListener listener;

	public AgendaViewDayView(Context context) {
		super(context);
		_initialize(context);
	}

	public AgendaViewDayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_initialize(context);
	}

	@SuppressLint("NewApi")
	public AgendaViewDayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_initialize(context);
	}

	private void _initialize(Context context) {
		_res = context.getResources();
		setBackgroundColor(_res.getColor(R.color.very_light_gray));

		_textView = new TextView(context);
		_textView.setTextSize(12);
		// The header gets id 1 so the list below can be placed under it with the BELOW rule.
		_textView.setId(1);
		_textView.setGravity(Gravity.CENTER_VERTICAL);
		_textView.setTypeface(Typeface.DEFAULT_BOLD);
		// The height is 40 raw pixels, since LayoutParams sizes are in pixels and are not scaled
		// by density.
		RelativeLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, (int)(40));
		addView(_textView, lp);

		_adapter = new AgendaViewDayViewAdapter(this.getContext());
		_listView = new ListView(context);
		_listView.setVerticalFadingEdgeEnabled(false);
		_listView.setDividerHeight(1); // 1px
		_listView.setScrollbarFadingEnabled(false);
		_listView.setFadingEdgeLength(0);
		LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp1.addRule(RelativeLayout.BELOW, _textView.getId());
		addView(_listView, lp1);
		_listView.setAdapter(_adapter);

		// Runs only if the timer is allowed to finish, so a press must be held to create an event.
		UITimerEvent timerEvent = new UITimerEvent() {
			@Override
			public void onFinished(UITimer timer) {
				if (listener != null) {
					listener.onCreateNewEvent();
				}
			}
		};

		OnTouchListener touchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Each press starts a new timer; a release or cancel before it finishes stops
					// it, so a short tap creates nothing.
					_touchTimer = new UITimer(timerEvent, 600);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (_touchTimer != null)
						_touchTimer.cancel();
					break;
				} return true;
			}
		};
		_textView.setOnTouchListener(touchListener);
	}

	public void clear() {
		// Notifying the adapter makes the list redraw empty right away.
		_adapter.clear();
		_adapter.notifyDataSetChanged();
	}

	public void setEvent(CalendarEventListener event) {
		// The same listener is handed to the adapter, so the rows report to whoever set it here.
		_event = event;
		_adapter.event = _event;
	}

	public CalendarEventListener getEvent() {
		return _event;
	}

	public void setCalendar(Calendar calendar) {
		_calendar = calendar;

		// Compares against the current date, so only today's column gets the highlight colors.
		if (DateHelper.isSameDay(calendar, DateFactory.getCalendarInstance())) {
			_textView.setTextColor(_res.getColor(R.color.white));
			_textView.setBackgroundResource(R.drawable.shape_agendaview_header_today);		
			setBackgroundColor(getResources().getColor(R.color.today_light));
		}

		else {
			_textView.setBackgroundResource(R.drawable.shape_agendaview_header);		
			_textView.setTextColor(_res.getColor(R.color.header_text));
			setBackgroundColor(getResources().getColor(R.color.very_light_gray));
		}

		// The leading spaces in the pattern indent the date from the header's left edge.
		DateFormatter df = new DateFormatter("  c d MMM");
		_textView.setText(df.format(_calendar.getTime()));
		// The day runs from midnight to the next midnight. For example, 14 Mar 15:42 gives 14 Mar
		// 00:00:00 to 15 Mar 00:00:00. DAY_OF_YEAR rolls over month and year ends. Milliseconds
		// are cleared too, so both bounds fall exactly on midnight.
		_beginCalendar = (Calendar) _calendar.clone();
		_beginCalendar.set(Calendar.HOUR_OF_DAY, 0);
		_beginCalendar.set(Calendar.MINUTE, 0);
		_beginCalendar.set(Calendar.SECOND, 0);
		_beginCalendar.set(Calendar.MILLISECOND, 0);
		_endCalendar = (Calendar) _beginCalendar.clone();
		_endCalendar.add(Calendar.DAY_OF_YEAR, 1);
	}

	public Calendar getCalendar() {
		return _calendar;
	}


	/**
	 * Both bounds stay null until setCalendar has run.
	 */
	public Calendar getStartDayCalendar() {
		return _beginCalendar;
	}

	public Calendar getEndDayCalendar() {
		return _endCalendar;
	}

	public TextView getTextView() {
		return _textView;
	}

	/**
	 * The context must be an Activity, or the cast throws ClassCastException.
	 */
	public void addEvent(final ESCalendarEvent event) {
		((Activity)getContext()).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The runnable may run after onDestroy has set the adapter to null, so the check
				// skips the add in that case.
				if (_adapter != null) {
					_adapter.add(event);
				}
			}
		});

	}

	public AgendaViewDayViewAdapter getAdapter() {
		return _adapter;
	}

	/**
	 * After this call the view cannot be reused: clear and setCalendar dereference the adapter and
	 * resources it sets to null.
	 */
	public void onDestroy() {
		if (_touchTimer != null) {
			_touchTimer.cancel();
			_touchTimer = null;
		}
		if (_smallPopup != null) {
			_smallPopup.dismiss();
			_smallPopup.onDestroy();
			_smallPopup = null;
		}
		_res = null;
		_listView = null;
		_textView = null;
		_calendar = null;
		_beginCalendar = null;
		_endCalendar = null;
		_event = null;
		
		if (_adapter != null) {
			_adapter.clear();
			_adapter = null;
		}
	}
}
