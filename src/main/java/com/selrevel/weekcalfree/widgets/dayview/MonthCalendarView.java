/*
 * Uses the same hit-testing touch handling as the day view, but without a preview. Presses and
 * drags over day cells set the day in a private copy of the shown calendar. On release that copy
 * goes to eventListener when the last hit was a day cell.
 */
package com.selrevel.weekcalfree.widgets.dayview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.selrevel.weekcalfree.models.CalendarCellModel;
import com.selrevel.weekcalfree.widgets.calendarview.CalendarMonthViewCell;
import com.selrevel.weekcalfree.widgets.calendarview.CalendarView;

import java.util.Calendar;

public class MonthCalendarView extends CalendarView {
	private CalendarCellModel _selectedModel = null;
	private MonthCalendarView _self;
	private Calendar          _monthCalendar;
	
	public MonthCalendarView(Context context) {
		super(context);
	}
	
	
	public MonthCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	public MonthCalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	public void setCalendar(Calendar newCalendar) {
		super.setCalendar(newCalendar);
		
		// The clone leaves the caller's calendar unchanged; touches on a day cell write into this
		// copy, so setCalendar must come before them.
		_monthCalendar = (Calendar) _calendar.clone();
	}
	
	
	protected void _initialize(Context context) {
		super._initialize(context);
		
		_self = this;
		
		setColumnWidth(GridView.AUTO_FIT);
		setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		setClipChildren(true);
		
		setOnTouchListener(new View.OnTouchListener() {
			
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
						_selectedModel = null;
						
						// Find the cell under the finger
						for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
							// Assumes every child is a CalendarMonthViewCell; any other child type
							// makes the cast fail.
							CalendarMonthViewCell view = (CalendarMonthViewCell) ((ViewGroup) v).getChildAt(i);
							
							int loc[] = new int[2];
							view.getLocationOnScreen(loc);
							
							int screenLeft = loc[0];
							int screenTop = loc[1];
							
							if (event.getRawX() >= screenLeft && event.getRawY() >= screenTop && event.getRawX() <= screenLeft + view.getWidth()
							    && event.getRawY() <= screenTop + view.getHeight()) {
								if (view.getCalendarModel().type == CalendarCellModel.TYPE_DAY) {
									_selectedModel = view.getCalendarModel();
									
									int day = Integer.parseInt(view.getCalendarModel().value);
									_monthCalendar.set(Calendar.DAY_OF_MONTH, day);
									
									// Only events that hit a day cell are consumed here; all
									// others fall through to the false return below.
									return true;
								} else {
									// Leaves the for loop, so a non-day cell under the finger ends
									// the search with no day selected.
									break;
								}
							}
						}
						
						break;
					
					case MotionEvent.ACTION_UP:
						if (_selectedModel != null) {
							if (_self.eventListener != null) {
								_self.eventListener.onCalendarViewDaySelected(_monthCalendar);
							}
							
							_selectedModel = null;
						}
						
						break;
					
					default:
						break;
				}
				
				// Returning false lets the view's own onTouchEvent also handle misses and the
				// release.
				return false;
			}
		});
	}
}
