/*
 * Lays out one month as a grid of TextViews inside this FrameLayout, paints highlights and grid
 * lines behind them, and turns taps into day selections. setCalendar must come before draw().
 * draw() calls getMonthLogics to build a flat list of cells: seven day-name cells first, then per
 * row a week-number cell followed by seven day cells. The 1-based position in that list is the
 * shared "index". getPos, getIndexByPoint and getModelByIndex all read it as rows of eight cells,
 * where column 0 is the week number and row 0 holds the day names. onDraw sets totalGridHeight,
 * and the touch handler only acts on taps above that height, so taps are ignored until the view
 * has drawn once.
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
import com.selrevel.weekcalfree.models.CalendarCellModel;
import com.telnetro.events.UITimerEvent;
import com.telnetro.providers.calendars.ESCalendarEvent;
import com.telnetro.utils.DisplayUtils;
import com.telnetro.utils.UITimer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

// Cell types: 1 = day header, 2 = week number, 3 = day of this month,
// 4 = day of previous month, 5 = day of next month
public class MonthViewFrameLayout extends FrameLayout {
	private int gridWidth;
	public int columnHeight, columnWidth;
	/**
	 * 1-based index of the selected cell in _arrayMonthValues. Index 0 or a negative index means
	 * no cell.
	 */
	public int indexSelected;
	private int screenWidth, firstY_, firstX_;
	/**
	 * Number of week rows in the grid. It is set by getMonthLogics and read by onDraw and draw()
	 * to size the grid.
	 */
	private int _weeks;
	private int _days;
	private Context _context;
	private Calendar _calendar;
	private ArrayList<CalendarCellModel> _arrayMonthValues;
	/**
	 * 1-based indices of the previous- and next-month cells, collected by draw() so onDraw can
	 * shade them.
	 */
	private ArrayList<Integer> _prevMonths, _nextMonths;
	private UITimer _touchTimer;
	private Point _touchPoint;
	
	public static int ORIENTATION_PORTRAIT = 1;
	public static int ORIENTATION_LANDSCAPE = 2;
	public MonthViewListener  listener;
	/**
	 * Pixel bottom of the grid (header plus all rows), computed in onDraw and used to ignore
	 * touches below the grid.
	 */
	public int totalGridHeight;
	/**
	 * Stays -1 when today is not in the shown month. getPos then places the today frame
	 * off-screen.
	 */
	private int indexOfToday = -1;
	public CalendarViewListener eventListener = null;
	
	public MonthViewFrameLayout(Context context) {
		super(context);
		setWillNotDraw(false);
		_initialize();
	}
	
	public MonthViewFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		_initialize();
	}

	public MonthViewFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		_initialize();
	}
	
	/**
	 * The clone keeps later changes to the caller's Calendar from changing which month is built.
	 */
	public void setCalendar(Calendar calendar) {
		_calendar = (Calendar) calendar.clone();
	}
	public void setEventsToPlace(HashMap<Integer, ArrayList<ESCalendarEvent>> newEventsToPlace) {	}
	public void setEventsArray(ArrayList<ESCalendarEvent> newEvents) {	}
	
	/**
	 * Sizes come from the global screen size, not from this view's measured size. Example:
	 * screenWidth 1080 and a 30dp week column of 90px give gridWidth 990 and columnWidth 990/7 =
	 * 141, using integer division.
	 */
	private void _initialize() {
		_days = 7;
		_arrayMonthValues = new ArrayList<CalendarCellModel>();
		_prevMonths = new ArrayList<Integer>();
		_nextMonths = new ArrayList<Integer>();
		_context = this.getContext();
		firstY_ = DisplayUtils.dpToPx(26, _context);
		firstX_ = DisplayUtils.dpToPx(30, _context);
		screenWidth = Globals.screenWidth;
		gridWidth = screenWidth - firstX_;
		columnWidth = gridWidth / _days;
		
		// Portrait cells are square. Landscape splits half the screen height over seven rows, e.g.
		// 1080/2/7 = 77px.
		if (Globals.orientation == ORIENTATION_PORTRAIT) {
			columnHeight = columnWidth;
		} else {
			columnHeight = (Globals.screenHeight / 2) / _days;
		}
		
		_touchPoint = new Point();
		
		// Fires 500ms after a touch-down unless cancelled by up/cancel. A hold on a day cell asks
		// the listener to create an event for that day number.
		UITimerEvent timerEvent = new UITimerEvent() {
			@Override
			public void onFinished(final UITimer timer) {
				if (listener != null && _touchPoint.y < totalGridHeight) {
					final int index = getIndexByPoint(_touchPoint);
					final CalendarCellModel model = getModelByIndex(index);
					if (model.type == CalendarCellModel.TYPE_DAY) {
						listener.onCreateNewEvent(Integer.parseInt(model.value), index);
					}
				}
			}
		};
		
		this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				
				boolean b = true;
				// A multi-finger gesture is not consumed, so it is left to other handlers.
				if (event.getPointerCount() > 1) {
					b = false;
				} else {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:

						
						_touchPoint.x = (int)event.getX();
						_touchPoint.y = (int)event.getY();
						
						// Taps in the header row map to day-name cells and taps left of the grid
						// map to week-number cells. Both fail the TYPE_DAY check below.
						if ( _touchPoint.y < totalGridHeight) {
							int selected = getIndexByPoint(_touchPoint);
							
							// Selection only changes when eventListener is set. The redraw below
							// happens either way.
							if (eventListener != null) {
								final CalendarCellModel model = getModelByIndex(selected);
								if (model.type == CalendarCellModel.TYPE_DAY) {
									indexSelected = selected;
									
									if (listener != null) {
										listener.onNewIndexSelected(Integer.parseInt(model.value));
									}
									
									final Calendar cal = model.calendar; 
									// The cell's Calendar is set to the tapped day before it is
									// handed out, so the listener gets that exact date.
									cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(model.value));
									eventListener.onCalendarViewDaySelected(cal);
								}
							}
							
							postInvalidate();
						}
						
						// long press timer
						_touchTimer = new UITimer(timerEvent, 500L);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						if (_touchTimer != null) {
							_touchTimer.cancel();	
						}
						break;
					}
				}
				// Returning true on ACTION_DOWN is what makes this view receive the matching
				// ACTION_UP, which is needed to cancel the long-press timer.
				return b;
			}
		});
	}
	
	
	/**
	 * Builds the cells, then adds one TextView per cell and grows the layout height to fit the
	 * rows. getMonthLogics appends to the lists rather than replacing them. indexSelected is
	 * recomputed and the listener notified on every day cell, so the last day cell decides the
	 * final selection.
	 */
	public void draw() {
		getMonthLogics();
		
		for (CalendarCellModel model : _arrayMonthValues) {
			int index = _arrayMonthValues.indexOf(model) + 1;
			if (model.type == CalendarCellModel.TYPE_DAY) {
				final Calendar calNow = DateFactory.getCalendarInstance();
				model.calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(model.value));
				
				if (DateHelper.isSameDay(calNow, model.calendar)) {
					indexOfToday = index;
				}
				
				// When the pager's start date is not today, select that date's day in its own
				// month, otherwise day 1. When it is today, select today in the current month,
				// otherwise day 1.
				if (!DateHelper.isSameDay(Globals.viewPagerBeginCalendar, DateFactory.getCalendarInstance())) {
					if (!DateHelper.isSameMonth(Globals.viewPagerBeginCalendar, model.calendar)) {
						indexSelected = getIndexByDayNumber(1);
					} else {
						indexSelected = getIndexByDayNumber(Globals.viewPagerBeginCalendar.get(Calendar.DAY_OF_MONTH));
					}
			    } else {
			    	if (!DateHelper.isSameMonth(calNow, model.calendar)) {
			    		indexSelected = getIndexByDayNumber(1);
			    	} else {
			    		indexSelected = indexOfToday;
			    	}
			    }
				
				if (listener != null) {
					listener.onNewIndexSelected(Integer.parseInt(getModelByIndex(indexSelected).value));
				}
			} else if (model.type == CalendarCellModel.TYPE_PREVIOUS_MONTH) {
				_prevMonths.add(index);
			} else if (model.type == CalendarCellModel.TYPE_NEXT_MONTH) {
				_nextMonths.add(index);
			}
			
			drawTextView(model, index);
		}
		
		// The cast needs the parent to be a LinearLayout. Height example: 5 rows of 100px plus a
		// 26px header plus 20 gives 546.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.getLayoutParams();
		lp.height = ((columnHeight * _weeks) + firstY_ + 20);
		this.setLayoutParams(lp);

		postInvalidate();
	}
	
	/**
	 * Places one cell's TextView at the pixel position from getPos, with margins set inside a
	 * FrameLayout. Day cells get size 15 text aligned bottom-right. Header and week-number cells
	 * get size 9 centred text in the header colour.
	 */
	@SuppressLint("NewApi")
	public void drawTextView(CalendarCellModel model, int index) {
		TextView text = new TextView(_context);
		text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		text.setTextColor(getResources().getColor(R.color.dayview_header_light_text));
		text.setText(model.value);
		text.setPadding(2, 2, 2, 2);
		text.setTag("txt_" + index);
		
		int[] margin = getPos(index);
		int textSize = 9, textViewWidth = columnWidth, textViewHeight = columnHeight, topMargin = margin[1], leftMargin = margin[0];

		FrameLayout.LayoutParams lpf = null;
		
		if (model.type == CalendarCellModel.TYPE_DAY || model.type == CalendarCellModel.TYPE_PREVIOUS_MONTH || model.type == CalendarCellModel.TYPE_NEXT_MONTH) {
			textSize = 15;
			if (Build.VERSION.SDK_INT > 11) {
				text.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
			} else {
				lpf = new FrameLayout.LayoutParams(textViewWidth, textViewHeight, Gravity.LEFT);
				text.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
			}
		} else {
			
			text.setTextColor(getResources().getColor(R.color.header_text));
			
			if (model.type == CalendarCellModel.TYPE_DAYNAME) {
				textViewHeight = firstY_;
			} else if (model.type == CalendarCellModel.TYPE_WEEKNR) {
				textViewWidth = firstX_;
				// When week numbers are hidden, the cell is skipped and no view is added. The
				// index of the following cells is unchanged.
				if (PreferenceHelper.getShouldHideWeekNumbers()) {
					return;
				}
			}
			if (Build.VERSION.SDK_INT > 11) {
				text.setGravity(Gravity.CENTER);
			} else {
				lpf = new FrameLayout.LayoutParams(textViewWidth, textViewHeight, Gravity.LEFT);
				text.setGravity(Gravity.CENTER);
			}
		}

		// On newer platforms the params are created here. On older ones they were already made
		// with LEFT gravity in the branches above.
		if (Build.VERSION.SDK_INT > 11) {
			lpf = new FrameLayout.LayoutParams(textViewWidth, textViewHeight);
		}
		lpf.topMargin = topMargin;
		lpf.leftMargin = leftMargin;
		
		text.setTextSize(textSize);
		this.addView(text, lpf);
	}
	
	/**
	 * Does nothing when setCalendar was never called. In that case _weeks stays 0 and draw() adds
	 * no cells.
	 */
	@SuppressLint("DefaultLocale")
	public void getMonthLogics() {
		
		if (_calendar != null) {
			Calendar tmpCalendar = (Calendar) _calendar.clone();
			Calendar tmpDaysCalendar = (Calendar) _calendar.clone();
			tmpDaysCalendar.set(Calendar.HOUR_OF_DAY, 0);
			tmpDaysCalendar.set(Calendar.MINUTE, 0);
			tmpDaysCalendar.set(Calendar.SECOND, 0);
			
			Calendar tmpPrevCal = (Calendar) _calendar.clone();
			tmpPrevCal.add(Calendar.MONTH, -1);
			int prevMonthDays = tmpPrevCal.getActualMaximum(Calendar.DAY_OF_MONTH);
			tmpPrevCal.add(Calendar.MONTH, 2);
			
			tmpCalendar.setFirstDayOfWeek(PreferenceHelper.getWeekStatsAt());

			// Each row counts, also a first one shorter than the locale's first week of a year
			Calendar rowsCalendar = (Calendar) tmpCalendar.clone();
			rowsCalendar.setMinimalDaysInFirstWeek(1);
			int weeks = rowsCalendar.getActualMaximum(Calendar.WEEK_OF_MONTH);
			this._weeks = weeks;
		
			tmpCalendar.set(Calendar.DAY_OF_MONTH, 1);
			
			int weeknr = tmpCalendar.get(Calendar.WEEK_OF_YEAR);
			int startOffset = tmpCalendar.get(Calendar.DAY_OF_WEEK) - 2;
			// firstDay is how many leading cells belong to the previous month. Example with a
			// Monday start: a month starting on Tuesday (3) gives 3-2 = 1, and one starting on
			// Sunday (1) gives -1, which becomes 6. With a Saturday start, a Sunday gives 1-7 =
			// -6, which becomes 1.
			int firstDay = tmpCalendar.get(Calendar.DAY_OF_WEEK) - PreferenceHelper.getWeekStatsAt();
			int monthDays = tmpCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			
			// if first day of month is sunday
			if (firstDay == -1) {
				firstDay = 6;
			}
			
			// if week does not begin on monday
			if ((PreferenceHelper.getWeekStatsAt() != Calendar.MONDAY) && firstDay < 0) {
				firstDay += 7;
			}
					
			// Builds the seven day-name cells from the first letter of the locale's short weekday
			// name. A Monday start runs Monday(2) to Saturday(7) and then wraps to Sunday(1).
			// Other starts use start+i.
			for (int i = 0; i < 7; i++) {
				int day = i + 2;
				if (day == 8) {
					day = 1;
				}
				
				if (PreferenceHelper.getWeekStatsAt() != Calendar.MONDAY) {
					day = i + PreferenceHelper.getWeekStatsAt();
				}
				
				tmpCalendar.set(Calendar.DAY_OF_WEEK, day);
				final DateFormatter df = new DateFormatter("E");
				final String dayValue = df.format(tmpCalendar.getTime()).substring(0, 1).toUpperCase();
				_arrayMonthValues.add(new CalendarCellModel(CalendarCellModel.TYPE_DAYNAME, dayValue));
			}
			
			for (int i = 0; i < weeks * 7; i++) {
				
				// Stops at the start of a row once every day of the month has been placed, so a
				// row is never made only of next-month days.
				if ((i - firstDay) >= monthDays && i % 7 == 0) {
					weeks = weeks - 1;
					break;
				}
				
				if (i % 7 == 0) {
					// Week numbers wrap to 1 past the year's last week; the first row's number is the
					// calendar's own, also the previous year's last week.
					if (i > 0 && weeknr > tmpCalendar.getActualMaximum(Calendar.WEEK_OF_YEAR)) {
						weeknr = 1;
					}
					_arrayMonthValues.add(new CalendarCellModel(CalendarCellModel.TYPE_WEEKNR, weeknr + ""));
					weeknr++;
				}
				
				if (i < firstDay) {	

					// Counts back from the previous month's last day. Example: firstDay 3 and a
					// 30-day previous month give 28, 29, 30 for i = 0, 1, 2.
					_arrayMonthValues.add(new CalendarCellModel(CalendarCellModel.TYPE_PREVIOUS_MONTH, ((prevMonthDays - ((firstDay - 1) - i)) + "")));
					
				} else if ((i - firstDay) >= monthDays) {
					
					// Example: firstDay 3 and a 31-day month. The first trailing cell is i = 34,
					// giving 35-31-3 = 1.
					_arrayMonthValues.add(new CalendarCellModel(CalendarCellModel.TYPE_NEXT_MONTH, ((i + 1) - monthDays - firstDay) + ""));
					
				} else {
					// The same Calendar, with its time zeroed, is set to each day and passed to
					// every day cell.
					int day = i + 1 - firstDay;
					tmpDaysCalendar.set(Calendar.DAY_OF_MONTH, day);
					_arrayMonthValues.add(new CalendarCellModel(CalendarCellModel.TYPE_DAY, (day + ""), tmpDaysCalendar));
				}
			}
		}
	}
	
	/**
	 * Draws the highlights first and the grid lines over them. The today frame is a today-coloured
	 * rect with a white rect inset 2px inside it. The selected day, drawn after it, fills its
	 * whole cell.
	 */
	@SuppressLint({ "DrawAllocation", "NewApi" })
	@Override
	protected void onDraw(Canvas canvas) {
		final Paint p = new Paint();
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(1);
		p.setColor(getResources().getColor(R.color.border));
		
		int gridHeight = columnHeight * _weeks;
		totalGridHeight = firstY_ + gridHeight;
		
		Paint pRect = new Paint();
		pRect.setStrokeWidth(1);
		pRect.setColor(getResources().getColor(R.color.today));
		// With indexOfToday at -1, getPos gives row -1 and column -1. With 100px cells, x = 30-200
		// = -170, so the rect ends at -69 and is never seen.
		int[] posToday = getPos(indexOfToday);
		
		canvas.drawRect(posToday[0], posToday[1], posToday[0] + columnWidth + 1, posToday[1] + columnHeight + 1, pRect);
		
		pRect.setColor(Color.WHITE);
		canvas.drawRect(posToday[0] + 2, posToday[1] + 2, posToday[0] + columnWidth - 1, posToday[1] + columnHeight - 1, pRect);
		
		CalendarCellModel model = getModelByIndex(indexSelected);
		if (model.type == CalendarCellModel.TYPE_DAY) {
			pRect.setColor(getResources().getColor(R.color.today));
			int[] posSel = getPos(indexSelected);
			canvas.drawRect(posSel[0], posSel[1], posSel[0] + columnWidth + 1, posSel[1] + columnHeight + 1, pRect);
		}
		
		if (_prevMonths.size() > 0) {
			pRect.setColor(getResources().getColor(R.color.dayview_header));
			// The previous-month cells sit next to each other at the start of the first row, so
			// one rect from the first cell to the last covers them all. The next-month block below
			// works the same way in the last row.
			int[] posFirst = getPos(_prevMonths.get(0));
			int[] posLast = getPos(_prevMonths.get(_prevMonths.size() - 1));
			
			canvas.drawRect(posFirst[0], posFirst[1], posLast[0] + columnWidth + 1, posLast[1] + columnHeight + 1, pRect);
		}
		
		if (_nextMonths.size() > 0) {
			pRect.setColor(getResources().getColor(R.color.dayview_header));
			int[] posFirst = getPos(_nextMonths.get(0));
			int[] posLast = getPos(_nextMonths.get(_nextMonths.size() - 1));
			
			canvas.drawRect(posFirst[0], posFirst[1], posLast[0] + columnWidth + 1, posLast[1] + columnHeight + 1, pRect);
		}
		
		int x_, y_;
		
		// Draws the left edge of each of the seven columns from the header line down.
		for (int i = 0; i < _days; i++) {
			x_ = firstX_ + (columnWidth * i);
			canvas.drawLine(x_, firstY_, x_, firstY_ + gridHeight, p);
		}
		
		// The top line starts at x 0 so it also spans the week-number column. The lines below it
		// start at the grid's left edge.
		for (int j = 0; j < _weeks + 1; j++) {
			y_ = firstY_ + (columnHeight * j);
			if (j == 0) {
				x_ = 0;
			} else {
				x_ = firstX_;
			}
			
			canvas.drawLine(x_, y_, screenWidth, y_, p);
		}
	}

	/**
	 * Turns a 1-based cell index into the cell's top-left pixel position.
	 */
	public int[] getPos(int index) {
		int[] coor = null;
		int row, col;

		row = getRowNumberByIndex(index);
		col = getColumnNumberByIndex(index);
	
		coor = getCoordinates(row, col);

		return coor;
	}
	
	/**
	 * Finds the first row start past the index. Example: index 18 is first below 24 (i = 3), so it
	 * is in row 2. Index 0 gives row -1 and a negative index gives -1.
	 */
	public int getRowNumberByIndex(int index) {
		int row = 0;
		int numColumns = _days + 1;
		
		for (int i = 0; i < _weeks + 10; i++) {
			if (index < (i * numColumns)) {
				row = i - 1;
				break;
			}
		}
		
		return row;
	}
	
	/**
	 * Example: index 18 gives row 2, start 16, column 2. Column 0 is the week-number cell.
	 */
	public int getColumnNumberByIndex(int index) {
		int row = (index / 8);
		int startIndexOfRow = (row * 8);
		int columnIndex = index - startIndexOfRow;
		
		return columnIndex;
	}

	/**
	 * Column 0 (week numbers) is pinned to x 0 and row 0 (day names) to y 0. Other cells start
	 * after the 30dp and 26dp offsets.
	 */
	public int[] getCoordinates(int row, int column) {
		final int[] coor = new int[2];

		coor[0] = firstX_ + (columnWidth * (column - 1));

		if (column == 0) {
			coor[0] = 0;
		}

		coor[1] = firstY_ + (columnHeight * (row - 1));

		if (row == 0) {
			coor[1] = 0;
		}

		return coor;
	}

	/**
	 * Returns the list position plus one of the last day cell with that number, or 0 when none
	 * matches.
	 */
	public int getIndexByDayNumber(int dayNumber) {
		int index = -1;
		
		for (CalendarCellModel model : _arrayMonthValues) {
			if (model.type == CalendarCellModel.TYPE_DAY) {
				if (Integer.parseInt(model.value) == dayNumber) {
					index = _arrayMonthValues.indexOf(model);
				}
			}
		}
		
		return index + 1;
	}
	
	/**
	 * An index of 0 or below returns a fresh empty model rather than a list cell. An index past
	 * the list end makes ArrayList.get throw.
	 */
	public CalendarCellModel getModelByIndex(int index) {
		CalendarCellModel model = new CalendarCellModel();
		if (index > 0) {
			model = _arrayMonthValues.get(index - 1);
		}
		return model;
	}
	
	/**
	 * Shifting by one cell before dividing makes the week column map to column 0 and the header
	 * row to row 0. Example with 100px cells and offsets 30/26: point (150, 130) gives column
	 * 220/100 = 2 and row 204/100 = 2, so the index is 2*8+2 = 18.
	 */
	public int getIndexByPoint(Point point) {
		final int column = Math.min(_days, (int)Math.floor((double)(point.x + (columnWidth - firstX_)) / columnWidth));
		final int row = (int)Math.floor((double)(point.y + (columnHeight - firstY_)) / columnHeight);
		final int index = (row * (_days + 1));
		
		return index + (column + 1) - 1;
	}
	
	/**
	 * Cancels any pending long-press so it cannot fire after the view is gone.
	 */
	public void onDestroyView() {
		_touchPoint = null;
		if (_touchTimer != null) {
			_touchTimer.cancel();
		}
		_touchTimer = null;
		
	}
}
