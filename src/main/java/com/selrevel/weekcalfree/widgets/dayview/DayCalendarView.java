/*
 * Turns presses and drags over day cells into a live date preview and a day selection. The touch
 * listener hit-tests child cells in screen coordinates and writes the touched day into a private
 * copy of the shown calendar. It shows that date formatted in a toast centred at the top of the
 * screen, and on release passes the copy to eventListener.
 */
package com.selrevel.weekcalfree.widgets.dayview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.selrevel.weekcalfree.helpers.DateFormatter;
import com.selrevel.weekcalfree.models.CalendarCellModel;
import com.selrevel.weekcalfree.widgets.calendarview.CalendarDayViewCell;
import com.selrevel.weekcalfree.widgets.calendarview.CalendarView;
import com.telnetro.utils.DisplayUtils;

import java.text.DateFormat;
import java.util.Calendar;

public class DayCalendarView extends CalendarView {
	/**
	 * Created on the first hit and then reused, so dragging across cells rewrites one toast
	 * instead of queueing new ones.
	 */
	private Toast             _toast         = null;
	private DayCalendarView   _self;
	private DateFormat        _dateFormat;
	private CalendarCellModel _selectedModel = null;
	private Calendar          _toastCalendar;
	
	public DayCalendarView(Context context) {
		super(context);
	}
	
	
	public DayCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	public DayCalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	public void setCalendar(Calendar newCalendar) {
		super.setCalendar(newCalendar);
		
		// Touches write DAY_OF_MONTH into this clone, so the caller's calendar keeps its day;
		// setCalendar must run before a day cell is touched, or the handler has no calendar to
		// write into.
		_toastCalendar = (Calendar) _calendar.clone();
	}
	
	
	protected void _initialize(Context context) {
		super._initialize(context);
		
		_self = this;
		
		_dateFormat = DateFormatter.getInstance(1);
		
		setOnTouchListener(new View.OnTouchListener() {
			
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				DisplayUtils.requestDisallowInterceptTouchEventRecursive(_self);
				
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
						_selectedModel = null;
						
						// Find the cell under the finger and show its date in a toast
						for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
							CalendarDayViewCell view = (CalendarDayViewCell) ((ViewGroup) v).getChildAt(i);
							
							int loc[] = new int[2];
							view.getLocationOnScreen(loc);
							
							int screenLeft = loc[0];
							int screenTop = loc[1];
							
							// Edges are inclusive: a cell at screen x 100 with width 50 matches
							// raw x from 100 to 150, so a point on a shared border goes to the
							// earlier child.
							if (event.getRawX() >= screenLeft && event.getRawY() >= screenTop && event.getRawX() <= screenLeft + view.getWidth()
							    && event.getRawY() <= screenTop + view.getHeight()) {
								if (view.getCalendarModel().type == CalendarCellModel.TYPE_DAY) {
									_selectedModel = view.getCalendarModel();
									
									int day = Integer.parseInt(view.getCalendarModel().value);
									_toastCalendar.set(Calendar.DAY_OF_MONTH, day);
									
									if (_toast == null) {
										_toast = Toast.makeText(_self.getContext(), "", Toast.LENGTH_LONG);
										_toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
									}
									
									_toast.setText(_dateFormat.format(_toastCalendar.getTime()));
									_toast.setDuration(Toast.LENGTH_LONG);
									_toast.show();
									
									return true;
								} else {
									// This break leaves the for loop, not the switch, so a non-day
									// cell under the finger ends the search and the toast is
									// cancelled below.
									break;
								}
							}
						}
						
						if (_toast != null) {
							_toast.cancel();
						}
						
						break;
					
					case MotionEvent.ACTION_UP:
						if (_toast != null) {
							_toast.cancel();
						}
						
						if (_selectedModel != null) {
							if (_self.eventListener != null) {
								// The listener gets the same Calendar instance that later touches
								// overwrite, so it should copy the value if it keeps it.
								_self.eventListener.onCalendarViewDaySelected(_toastCalendar);
							}
							
							_selectedModel = null;
						}
						
						break;
					
					default:
						break;
				}
				
				return true;
			}
		});
	}
}
