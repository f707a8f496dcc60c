/*
 * Builds and draws a compact month grid. getMonthLogics fills a flat list of cell models: seven
 * day-name cells, then for each week one week-number cell and seven day cells. draw turns each
 * model into a positioned TextView, adds one LockableScrollView per week row, and sizes the view.
 * onDraw then paints today, the selection, the shading of neighbouring months' days and the grid
 * lines. Cells are addressed by a 1-based index into that list, in rows of eight, and getPos,
 * getIndexByPoint and getModelByIndex convert between index, pixel position and model. A touch
 * listener, shared with the scroll rows, starts a timer on press and reports a long press on a day
 * cell to listener.onCreateNewEvent.
 */
package com.selrevel.weekcalfree.widgets.monthview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.events.CalendarViewListener;
import com.selrevel.weekcalfree.events.MonthViewListener;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.helpers.DateFormatter;
import com.selrevel.weekcalfree.helpers.DateHelper;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.PreferenceHelper;
import com.selrevel.weekcalfree.layouts.LockableScrollView;
import com.selrevel.weekcalfree.models.CalendarCellModel;
import com.telnetro.events.UITimerEvent;
import com.telnetro.providers.calendars.ESCalendarEvent;
import com.telnetro.utils.DisplayUtils;
import com.telnetro.utils.UITimer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public class MiniMonthViewFrameLayout extends FrameLayout {
	public static int ORIENTATION_PORTRAIT = 1;
	public static int ORIENTATION_LANDSCAPE = 2;
	
	/*
	 * Height of the titlebar per screen density
	 */
	// LDPI (120dpi)
	public static int TITLEBAR_DENSITY_LOW = 24;
	
	// MDPI (160dpi)
	public static int TITLEBAR_DENSITY_MEDIUM = 32;
		
	// HDPI (240dpi)
	public static int TITLEBAR_DENSITY_HIGH = 48;
	
	// XHDPI (320dpi)
	public static int TITLEBAR_DENSITY_XHIGH = 64;
		
	// XXHDPI (480dpi)
	public static int TITLEBAR_DENSITY_XXHIGH = 72;

	/**
	 * Taken from getContext() in _initialize and used for every view and resource this class
	 * creates.
	 */
	private Context _context;
	/**
	 * Filled by drawWeekScrolls, keyed by zero-based week row, and emptied and nulled by
	 * onDestroyView.
	 */
	public HashMap<Integer, LockableScrollView> allScrollViews;
	private Calendar _calendar;
	/**
	 * _days is the number of day columns, so a full row, week-number cell included, is _days + 1 =
	 * 8 cells wide; _weeks is the number of week rows, set by getMonthLogics.
	 */
	public int _days, _weeks;	
	/**
	 * Only appended to by getMonthLogics, so cell index n (1-based) is list position n - 1.
	 */
	private ArrayList<CalendarCellModel> _arrayMonthValues;
	/**
	 * 1-based indices of the cells from the previous and next month, collected by draw so onDraw
	 * can shade them as one rectangle each.
	 */
	private ArrayList<Integer> _prevMonths, _nextMonths;
	/**
	 * Stays -1 when no cell of this month is today.
	 */
	private int indexOfToday = -1;
	private int indexSelected, gridWidth, firstY_, screenWidth;
	/**
	 * firstX_ is the width of the week-number column and firstY_ the height of the day-name row;
	 * totalGridHeight is only assigned in onDraw, so it is 0 until the first draw.
	 */
	public int firstX_, columnWidth, columnHeight, totalGridHeight, scrollHeight;
	
	/**
	 * Holds the ACTION_DOWN point in raw screen x and in y made relative to the grid by
	 * subtracting the header height; the long-press callback reads it later.
	 */
	private Point _touchPoint;
	/**
	 * Kept so release or cancel can stop the pending long press; each ACTION_DOWN replaces the
	 * reference.
	 */
	private UITimer _touchTimer;
	
	// Listeners
	public MonthViewListener listener;
	public CalendarViewListener eventListener = null;
	
	private OnTouchListener _onTouchListener;
	
	public MiniMonthViewFrameLayout(Context context) {
		super(context);
		// A FrameLayout would otherwise skip onDraw, and the grid, today and selection are painted
		// there.
		setWillNotDraw(false);
				
		_initialize(); 
	}
	
	public MiniMonthViewFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	    _initialize(); 
	}
	
	public MiniMonthViewFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	    _initialize(); 
	}
	
	public void setCalendar(Calendar calendar) {
		// Cloned so that later changes to the caller's calendar do not move this grid.
		_calendar = (Calendar) calendar.clone();
	}
	
	public void setEventsToPlace(HashMap<Integer, ArrayList<ESCalendarEvent>> newEventsToPlace) {
		
	}
	
	public void setEventsArray(ArrayList<ESCalendarEvent> newEvents) {
		
	}
	
	@SuppressLint("UseSparseArrays")
	private void _initialize() {
		_days = 7;
		_arrayMonthValues = new ArrayList<CalendarCellModel>();
		_prevMonths = new ArrayList<Integer>();
		_nextMonths = new ArrayList<Integer>();
		allScrollViews = new HashMap<Integer, LockableScrollView>();
		_context = getContext();
		
		// Set our spacings
		firstY_ = DisplayUtils.dpToPx(26, _context);
		firstX_ = DisplayUtils.dpToPx(30, _context);
		screenWidth = Globals.screenWidth;
		// Integer division drops the remainder. If screenWidth is 1080 and firstX_ comes out as 90
		// px, then gridWidth is 990 and columnWidth is 990 / 7 = 141.
		gridWidth = screenWidth - firstX_;
		columnWidth = gridWidth / _days;
		_touchPoint = new Point();
		
		// Runs when a long press completes: it maps the saved point to a cell and, only for a day
		// of the current month, passes the day number and the cell index to the listener.
		UITimerEvent timerEvent = new UITimerEvent() {
			@Override
			public void onFinished(UITimer timer) {
				if(listener != null) { 
					if(_touchPoint.y < totalGridHeight) {
						int index = getIndexByPoint(_touchPoint);
						CalendarCellModel model = getModelByIndex(index);
						if(model.type == CalendarCellModel.TYPE_DAY) {
							listener.onCreateNewEvent(Integer.parseInt(model.value), index); 
						}
					}
				}
			}
		};
				
		final int headerHeight = (int)_context.getResources().getDimensionPixelSize(R.dimen.header_height);
		_onTouchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean consume = true;
				
				// Multi-touch is left unconsumed so other handlers can use it.
				if(event.getPointerCount() > 1) {
					consume = false;
				} else {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						_touchPoint.x = (int)event.getRawX();
						_touchPoint.y = (int)event.getRawY() - headerHeight;
						// check if touched point is within the grid
						if(_touchPoint.y < totalGridHeight) {
							indexSelected = getIndexByPoint(_touchPoint);
						}
						
						// Long tap creates a new event
						_touchTimer = new UITimer(timerEvent, 500);
					} break;
			
					case MotionEvent.ACTION_UP:	
					case MotionEvent.ACTION_CANCEL:
						if(_touchTimer != null)
							_touchTimer.cancel();
						break;
					}
				}
				
				return consume;
			}
		};
		
		setOnTouchListener(_onTouchListener);	
	}
	
	public void draw() {	
		// Calculate all TextView's (values, weeks, days)
		getMonthLogics();
		
		// Draw a week scroll-frame
		drawWeekScrolls();
		int index;
		for(CalendarCellModel model : _arrayMonthValues) {
			// Converts the list position to the 1-based cell index used by getPos and the other
			// lookups.
			index = _arrayMonthValues.indexOf(model)+1;
			if(model.type == CalendarCellModel.TYPE_DAY) {
				// Calculate which day number of the month is today
				Calendar calNow = DateFactory.getCalendarInstance();
				// Moves the model's calendar to this cell's own day number, so the today and month
				// comparisons below refer to this cell.
				model.calendar.set(Calendar.DATE, Integer.parseInt(model.value));
				if(DateHelper.isSameDay(calNow, model.calendar))
					indexOfToday = index;
				
				// The selection is recomputed for each day cell, and the last day cell's result
				// stands. When the pager's start date is not today, that date is selected if it
				// falls in this month, otherwise day 1. When it is today, today is selected if it
				// is in this month, otherwise day 1.
				if(!DateHelper.isSameDay(Globals.viewPagerBeginCalendar, DateFactory.getCalendarInstance())) {
					if(!DateHelper.isSameMonth(Globals.viewPagerBeginCalendar, model.calendar)) 
						indexSelected = getIndexByDayNumber(1);
					else
						indexSelected = getIndexByDayNumber(Globals.viewPagerBeginCalendar.get(Calendar.DAY_OF_MONTH));
				} else {
					if(!DateHelper.isSameMonth(calNow, model.calendar))
						indexSelected = getIndexByDayNumber(1);
					else
						indexSelected = indexOfToday;
				}
				
			} else if(model.type == CalendarCellModel.TYPE_PREVIOUS_MONTH) {
				_prevMonths.add(index);
			} else if(model.type == CalendarCellModel.TYPE_NEXT_MONTH) {
				_nextMonths.add(index);
			}
			
			drawTextView(model, index);			
		}
		
		// The cast needs the view to sit inside a LinearLayout. The height covers every week row,
		// the day-name row and 20 px more.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.getLayoutParams();
		lp.height = (columnHeight * _weeks) + firstY_ + 20;
		this.setLayoutParams(lp);
		
		this.postInvalidate();
	}
	
	@SuppressLint("NewApi")
	public void drawTextView(CalendarCellModel model, int index) {
		// Each cell becomes its own TextView, tagged with its 1-based index and placed by top and
		// left margins taken from getPos.
		TextView text = new TextView(_context);
		text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		text.setTextColor(this.getResources().getColor(R.color.dayview_header_light_text));
		text.setText(model.value);
		text.setPadding(2, 2, 2, 2);
		text.setTag("txt_"+index);
		
		int textsize = 9, width = columnWidth, height = columnHeight;
		int[] pos = getPos(index);
		int y_ = pos[1], x_ = pos[0];
		LayoutParams lp = null;
		
		// Day cells, from any month, get size 15 text in the bottom-right corner. Day names and
		// week numbers get size 9 text, centred, in the header colour.
		if(model.type == CalendarCellModel.TYPE_DAY || model.type == CalendarCellModel.TYPE_PREVIOUS_MONTH || model.type == CalendarCellModel.TYPE_NEXT_MONTH) {
			textsize = 15;
			if(Build.VERSION.SDK_INT > 11) {
				text.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
			} else {
				lp = new LayoutParams (width, height, Gravity.LEFT);
				text.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
			}
		} else { // Day names and week numbers
			text.setTextColor(this.getResources().getColor(R.color.header_text));
			if(model.type == CalendarCellModel.TYPE_DAYNAME) {
				// Day-name cells are only as tall as the header row, and week-number cells only as
				// wide as the week column.
				height = firstY_;
			} else if(model.type == CalendarCellModel.TYPE_WEEKNR) {
				width = firstX_;
				if(PreferenceHelper.getShouldHideWeekNumbers()) {
					// When week numbers are hidden, the cell gets no view, so nothing shows in the
					// week column.
					return;
				}
			} 
			
			if(Build.VERSION.SDK_INT > 11) {
				text.setGravity(Gravity.CENTER);
			} else {
				lp = new LayoutParams(width, height, Gravity.LEFT);
				text.setGravity(Gravity.CENTER);
			}			
		}
		
		if(Build.VERSION.SDK_INT > 11) {
			lp = new LayoutParams(width, height);
		}
		
		lp.topMargin = y_;
		lp.leftMargin = x_;
		text.setTextSize(textsize);
		this.addView(text, lp);
	}
	
	@SuppressLint("DefaultLocale")
	public void getMonthLogics() {
		if(_calendar != null) {
			Calendar tmpCalendar = (Calendar) _calendar.clone(); // for week-nr
			Calendar tmpDaysCalendar = (Calendar) _calendar.clone();
			tmpDaysCalendar.set(Calendar.HOUR_OF_DAY, 0);
			tmpDaysCalendar.set(Calendar.MINUTE, 0);
			tmpDaysCalendar.set(Calendar.SECOND, 0);
			String dayValue;
			
			// Number of days in the previous month
			Calendar tmpPrevCal = (Calendar) _calendar.clone();
			tmpPrevCal.add(Calendar.MONTH, -1);
			int prevMonthDays = tmpPrevCal.getActualMaximum(Calendar.DAY_OF_MONTH);
			tmpPrevCal.add(Calendar.MONTH, 2);
			
			tmpCalendar.setFirstDayOfWeek(PreferenceHelper.getWeekStatsAt());
			
			// This calculates our weeks to render
			Calendar weeksCalendar = (Calendar) tmpCalendar.clone();
			weeksCalendar.setMinimalDaysInFirstWeek(1);
			// With the week's first day taken from the preferences and one day enough to make a
			// first week, this is the number of rows the month touches, at most six.
			int weeks = weeksCalendar.getActualMaximum(Calendar.WEEK_OF_MONTH);
			_weeks = weeks;
			setGridColumnHeight(_weeks);
			
			// This calculates days to render, and starting day
			tmpCalendar.set(Calendar.DATE, 1);
			// Week number of the 1st of the month; each row's week-number cell takes the next
			// value.
			int weeknr = tmpCalendar.get(Calendar.WEEK_OF_YEAR);
				
			int dayOffset = tmpCalendar.get(Calendar.DAY_OF_WEEK)-2;
			// Offset of the first day of the month relative to the first day of the week
			int firstDay = (tmpCalendar.get(Calendar.DAY_OF_WEEK)) - (PreferenceHelper.getWeekStatsAt());
			
			int monthDays = tmpCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			if(firstDay == -1) {
				firstDay = 6;
			}
			
			if(PreferenceHelper.getWeekStatsAt() != Calendar.MONDAY && firstDay < 0)
				firstDay = 7 + firstDay;	
			
			// Make the day names
			for(int i=0;i<7;i++) {
				int dayNr = i+2;
				if(dayNr == 8) dayNr = 1;
				if(PreferenceHelper.getWeekStatsAt() != Calendar.MONDAY) dayNr = i+PreferenceHelper.getWeekStatsAt();
				tmpCalendar.set(Calendar.DAY_OF_WEEK, dayNr);
				DateFormatter df = new DateFormatter("E");
				dayValue = df.format(tmpCalendar.getTime()).substring(0, 1).toUpperCase();
				_arrayMonthValues.add(new CalendarCellModel(CalendarCellModel.TYPE_DAYNAME, dayValue));
			}
			
			for(int i=0;i<(weeks*7);i++) {
				// Stops at the first row start that lies past the last day of the month, so no row
				// holds only next-month days.
				if((i-firstDay) < monthDays || i % 7 != 0) {
					// Calculate Week Nr's - Move to new line (if not first)
					if(i % 7 == 0) {
						// Wraps to week 1 once the number passes the year's last week.
						if(weeknr > tmpCalendar.getActualMaximum(Calendar.WEEK_OF_YEAR))
							weeknr = 1;
						
						_arrayMonthValues.add(new CalendarCellModel(CalendarCellModel.TYPE_WEEKNR, weeknr+""));
						weeknr++;
					}
					
					/**
					 * Calculate correct number (due to month-days)
					 * If there should be an offset for the first day of the month, previous ones will show previous months, and ones after the days of this month will show next month
					 */
					if(i < firstDay) { // Prev month
						// Counts back from the previous month's last day. With firstDay 2 and a
						// 31-day previous month, cells 0 and 1 show 30 and 31.
						_arrayMonthValues.add(new CalendarCellModel(CalendarCellModel.TYPE_PREVIOUS_MONTH, ((prevMonthDays - ((firstDay - 1) - i)) + "")));
					} else {
						if((i-firstDay) >= monthDays) { // Next month
							 // Days after the month are numbered from 1. The first such cell is i
							 // = monthDays + firstDay, which gives 1.
							 _arrayMonthValues.add(new CalendarCellModel(CalendarCellModel.TYPE_NEXT_MONTH, ((i+1-monthDays-firstDay)+""))); 
						} else { // Current month
							int days_ = i+1-firstDay;
							tmpDaysCalendar.set(Calendar.DATE, days_);		
							
							_arrayMonthValues.add(new CalendarCellModel(CalendarCellModel.TYPE_DAY, days_+"", tmpDaysCalendar));						
						}
					}
				} else {
					break;
				}
			}
		}
	}
	
	private void setGridColumnHeight( int weeks ) {
		int headerHeight = (int)_context.getResources().getDimensionPixelSize(R.dimen.header_height);
		
		DisplayMetrics dm = _context.getApplicationContext().getResources().getDisplayMetrics();
		int densityDpi = dm.densityDpi;
		int titleBar = 0;
		switch(densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			titleBar = TITLEBAR_DENSITY_LOW;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			titleBar = TITLEBAR_DENSITY_MEDIUM;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			titleBar = TITLEBAR_DENSITY_HIGH;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			titleBar = TITLEBAR_DENSITY_XHIGH;
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			titleBar = TITLEBAR_DENSITY_XXHIGH;
			break;
		}
						
		// Splits the screen height left after the header, the day-name row and the title bar
		// equally among the weeks. Example: 1920 - 144 - 78 - 72 = 1626, and 1626 / 6 = 271 px per
		// row. Densities missing from the switch use a title bar of 0.
		columnHeight = ((Globals.screenHeight - headerHeight - firstY_ - titleBar) / weeks );		
	}
	
	private void drawWeekScrolls() {
		// Create a TextView to measure the bounds
		TextView text = new TextView(_context);
		text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		text.setTextSize(15);
		text.setPadding(2, 2, 2, 2);
		text.setText("01");
		// Measures a sample day label at the size drawTextView uses, so each scroll area stops
		// above the day number in the cell's bottom-right corner.
		text.measure(0, 0);

		// We now have the bounds, lets calculate the scroll-view-height
		scrollHeight = columnHeight - text.getMeasuredHeight();
		
		// One scroll row per week, starting right of the week-number column and level with its
		// grid row.
		for(int i=0;i<_weeks;i++) {	
			int y_ = firstY_ + columnHeight * i;
			int x_ = firstX_;
			
			LockableScrollView scroll = new LockableScrollView(_context);
			scroll.setScrollbarFadingEnabled(false);
			LayoutParams rlp = new LayoutParams(LayoutParams.MATCH_PARENT, scrollHeight, Gravity.RIGHT);
			rlp.bottomMargin = 2;
			rlp.topMargin = y_;
			rlp.leftMargin = x_;
			scroll.setBackgroundColor(_context.getResources().getColor(R.color.transparent));
			scroll.setFillViewport(true);
			
			allScrollViews.put(i, scroll);		
			this.addView(scroll, rlp);
			
			FrameLayout layout = new FrameLayout(_context);	
			FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);			
			// The inner layout shares the touch listener, so a long press inside a scroll row
			// still creates an event.
			layout.setOnTouchListener(_onTouchListener);
			scroll.addView(layout, mainParams);	
		}		
	}
	
	public FrameLayout getScrollViewLayout( int week ) {		
		// Returns the FrameLayout that drawWeekScrolls put inside the zero-based week's scroll
		// view, or null if there is none.
		return (allScrollViews.get(week) == null) ? null : ((FrameLayout)allScrollViews.get(week).getChildAt(0));
	}
		
	@SuppressLint({ "DrawAllocation", "NewApi" })
	@Override
	protected void onDraw(Canvas canvas) {
		Paint p = new Paint();
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(1);
		p.setColor(getResources().getColor(R.color.border));
				
		int gridHeight = columnHeight * _weeks;
		
		// Cached for the touch code, which treats points below this y as outside the grid.
		totalGridHeight = firstY_ + gridHeight;
		
		Paint pRect = new Paint();
		pRect.setStrokeWidth(1);
		pRect.setColor(getResources().getColor(R.color.today));
		// Draw Today
		int[] posToday = getPos(indexOfToday);
		canvas.drawRect(posToday[0], posToday[1], posToday[0] + columnWidth + 1, posToday[1] + columnHeight + 1, pRect);
		pRect.setColor(Color.WHITE);
		// Filling the inside white, 2 px in, leaves only a coloured border around today's cell.
		canvas.drawRect(posToday[0] + 2, posToday[1] + 2, posToday[0] + columnWidth - 1, posToday[1] + columnHeight - 1 , pRect);
		
		// Draw selection
		CalendarCellModel model = getModelByIndex(indexSelected);
		// getModelByIndex returns a blank model for an index out of range, so the selection is
		// drawn only when indexSelected points at a day of this month.
		if(model.type == CalendarCellModel.TYPE_DAY) {
			pRect.setColor(getResources().getColor(R.color.today_light));
			int[] posSel = getPos(indexSelected);
			canvas.drawRect(posSel[0], posSel[1], posSel[0] + columnWidth + 1, posSel[1] + columnHeight + 1, pRect);
		}
		
		// Shade the days of the previous and next month
		
		if(_prevMonths.size() > 0) {
			pRect.setColor(getResources().getColor(R.color.dayview_header));
			// The leading cells all sit in the first week row and the trailing cells in the last,
			// so one rectangle from the first to the last index covers each group.
			int[] posFirst = getPos(_prevMonths.get(0));
			int[] posLast = getPos(_prevMonths.get(_prevMonths.size() - 1));
			canvas.drawRect(posFirst[0], posFirst[1], posLast[0] + columnWidth + 1, posLast[1] + columnHeight + 1, pRect);
		}
		
		if(_nextMonths.size() > 0) {
			pRect.setColor(getResources().getColor(R.color.dayview_header));
			int[] posFirst = getPos(_nextMonths.get(0));
			int[] posLast = getPos(_nextMonths.get(_nextMonths.size() - 1));
			canvas.drawRect(posFirst[0], posFirst[1], posLast[0] + columnWidth + 1, posLast[1] + columnHeight + 1, pRect);
		}
		
		// Draw days
		for(int i=0;i<_days;i++) {
			int x_ = firstX_ + ((columnWidth) * i);
			canvas.drawLine(x_, firstY_, x_, firstY_+ gridHeight, p);
		}
		
		// Draw weeks
		for(int j=0;j<_weeks+1;j++) {
			int y_ = firstY_ + ((columnHeight) * j);
			int x_ = firstX_;
			// Only the top line reaches under the week-number column; the others start at firstX_.
			if(j == 0) x_ = 0;
			canvas.drawLine(x_, y_, screenWidth, y_, p);
		}
	}

	public int[] getPos(int index) {
		int rowNumber = getRowNumberByIndex(index);
		int colNumber = getColumnNumberByIndex(index);
		int[] coordinates = getCoordinates(rowNumber, colNumber);
		return coordinates;
	}
	
	public int getRowNumberByIndex(int index) {
		int row = 0;
		// Rows are eight cells wide. Indices 1 to 7 fall in row 0 (day names), 8 to 15 in row 1,
		// and so on.
		int numColumns = (_days + 1);
				
		for(int i=0;i<(_weeks+10);i++) {
			if(index < (i * numColumns)) {
				row = i-1;
				break;
			}
		}
		
		return row;
	}
	
	public int getColumnNumberByIndex(int index) {
		// Column 0 is the week-number cell and columns 1 to 7 are days. For example, index 10
		// gives 10 - 8 = column 2.
		int row = (index / 8);
		int startIndexOfRow = (row * 8);
		int columnNumber = index - startIndexOfRow;
		return columnNumber;
	}
	
	public int[] getCoordinates(int row, int column) {
		int[] coor = new int[2];
		// Column 1 starts at firstX_ and row 1 at firstY_; column 0 and row 0 are pinned to the
		// view's edge. Index 10 therefore maps to (firstX_ + columnWidth, firstY_).
		coor[0] = firstX_ + (columnWidth * (column-1));
		if(column == 0)
			coor[0] = 0;
		
		coor[1] = firstY_ + (columnHeight * (row-1));
		if(row == 0) 
			coor[1] = 0;

		return coor;
	}
	
	public int getIndexByDayNumber(int dayNumber) {
		int index = -1;
		// Loop trough array and find matching model
		for(CalendarCellModel model : _arrayMonthValues) {
			if(model.type == CalendarCellModel.TYPE_DAY && Integer.parseInt(model.value) == dayNumber) {
				// Keeps the last matching position; with no match, index stays -1 and the method
				// returns 0, which getModelByIndex treats as out of range.
				index = _arrayMonthValues.indexOf(model);
			}
		}
		
		index++;
		
		return index;
	}
	
	// Returns a model by index
	public CalendarCellModel getModelByIndex(int index) {
		CalendarCellModel model = new CalendarCellModel();
		
		// Indices are 1-based. An index of 0 or below, or one past the end of the list, gives a
		// blank model instead of a lookup.
		if(index > 0 && index <= _arrayMonthValues.size())
			model = _arrayMonthValues.get(index-1);
		
		return model;
	}
		
	public int getIndexByPoint(Point point) {
		// Inverse of getCoordinates: x from firstX_ up to firstX_ + columnWidth gives column 1,
		// and y from firstY_ up to firstY_ + columnHeight gives row 1. So index = row * 8 +
		// column, for example 9 for the first day cell of week 1.
		int column = (int)Math.floor(((double)point.x + (columnWidth - firstX_)) / columnWidth);
		int row = (int)Math.floor(((double)point.y + (columnHeight - firstY_)) / columnHeight);
		int index = row * (_days + 1);
		index += (column + 1) - 1;
		return index;
	}
	
	public int getTotalColumnsForRow(int row, int modelType) {
		int returnCols = _days + 1;
		// A point 2 px inside the first day cell of the given 1-based week row, so the scan below
		// starts at column 1.
		Point firstIndexPoint = new Point((firstX_ + 2), (firstY_ + (columnHeight * (row-1)) + 2));
		int indexByPoint = getIndexByPoint(firstIndexPoint);
		
		// Returns the 1-based column of the row's first cell of modelType. For example, with two
		// previous-month cells, TYPE_DAY gives 3. It returns 8 when no cell matches.
		for(int i=0;i<_days;i++) {
			CalendarCellModel model = getModelByIndex(indexByPoint);
			if(model.type == modelType) {
				returnCols = i+1;
				break;
			}
			
			indexByPoint += 1;
		}
		
		return returnCols;
	}
	
	public int getTotalNormalColumnsForRow(int row, int modelType) {
		int returnCols = _days + 1;
		Point firstIndexPoint = new Point((firstX_ + 2), (firstY_ + (columnHeight * (row-1)) + 2));
		int indexByPoint = getIndexByPoint(firstIndexPoint);
		
		// Starts at 8 and subtracts one for each of the row's seven cells of modelType. For
		// example, two next-month cells with TYPE_NEXT_MONTH give 6.
		for(int i=0;i<_days;i++) {
			CalendarCellModel model = getModelByIndex(indexByPoint);
			if(model.type == modelType)
				returnCols--;
			
			indexByPoint += 1;
		}
		
		return returnCols;
	}
	
	public void onDestroyView() {
		// After this call, _touchPoint and allScrollViews are null, so draw, the touch listener
		// and getScrollViewLayout must not run again on this view.
		_touchPoint = null;
		
		// Cancels a pending long press so its callback cannot fire after the view is torn down.
		if(_touchTimer != null)
       		_touchTimer.cancel();
		
		_touchTimer = null;
		
		if(allScrollViews != null) {
			for(LockableScrollView scrollV : allScrollViews.values()) {
				this.removeView(scrollV);
			}
			
			allScrollViews.clear();
		}
		
		allScrollViews = null;
	}
}
