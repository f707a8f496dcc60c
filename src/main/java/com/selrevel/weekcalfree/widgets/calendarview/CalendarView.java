/*
 * Lays out a month as a GridView. Each row holds an optional week-number cell and seven day cells,
 * under one row of one-letter weekday names. Rows are padded with the end of the previous month
 * and the start of the next. _redraw builds the adapter's model list from _calendar and the
 * week-start and week-number preferences, then sets the row height. onMeasure calls it only on the
 * measure where _height is still 0. The adapter builds cells by reflection from the class given to
 * setViewClass, and those cells call back into isToday and isSelected.
 */
package com.selrevel.weekcalfree.widgets.calendarview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.selrevel.weekcalfree.events.CalendarViewListener;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.helpers.DateFormatter;
import com.selrevel.weekcalfree.helpers.DateHelper;
import com.selrevel.weekcalfree.helpers.PreferenceHelper;
import com.selrevel.weekcalfree.interfaces.CalendarCellViewInterface;
import com.selrevel.weekcalfree.models.CalendarCellModel;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * GridView containing all weeks cells
 */

@SuppressLint("DefaultLocale")
public class CalendarView extends GridView {

	/* private properties */
	private _CalendarAdapter _adapter;
	/**
	 * Must have a public (Context, int) constructor and implement CalendarCellViewInterface,
	 * because getView creates cells through that constructor.
	 */
	private Class<?> _viewClass;
	/**
	 * _firstDay is how many previous-month cells start the first week. _weeks is the number of
	 * week rows.
	 */
	private int _firstDay, _weeks;
	private int _height;
	private HashMap<String, View> _views;
	/* local properties */
	protected Calendar _calendar = null;
	public CalendarViewListener eventListener = null;

	/* public functions */
	public CalendarView(Context context) {
		super(context);
		this._initialize(context);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this._initialize(context);
	}

	public CalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this._initialize(context);
	}

	public void setViewClass(Class<?> viewClass) {
		_viewClass = viewClass;
	}

	public _CalendarAdapter getCalAdapter() {
		return _adapter;
	}

	public Class<?> getViewClass() {
		return _viewClass;
	}

	public int getNumberOfWeeks() {
		return _weeks;
	}

	public int getFirstDay() {
		return _firstDay;
	}

	public void setCalendar(Calendar newCalendar) {

		// Only the model list is emptied. It is refilled by _redraw, which onMeasure calls only
		// while _height is 0.
		if (_adapter != null) {
			_adapter.clear();
		}

		_calendar = newCalendar;

	}

	public void changeCalendar(Calendar newCalendar) {

		_calendar = newCalendar;
		// The model list is not rebuilt, so cells rebind the old values against the new calendar.
		_adapter.notifyDataSetChanged();

	}

	public void setRowHeight(int newRowHeight) {

		_adapter.rowHeight = newRowHeight;
		// Resetting the adapter drops recycled cells, so every cell is rebuilt with the new height.
		setAdapter(_adapter);

	}

	public Calendar calendar() {
		return _calendar;
	}

	/* private functions */
	protected void _initialize(Context context) {

		_views = new HashMap<String, View>();
		// The eighth column holds the week-number cell that _redraw adds at the start of each row
		// when week numbers are shown.
		setNumColumns(PreferenceHelper.getShouldHideWeekNumbers() ? 7 : 8);
		_adapter = new _CalendarAdapter(context);
		_adapter.calendarView = this;
		setVerticalScrollBarEnabled(false);
		setAdapter(_adapter);

	}

	private void _redraw() {

		if (_calendar != null) {

			// tmpCal is moved to the 1st and then stepped through weekdays. tmpCal2 is _calendar
			// with hour, minute and second zeroed, and the same instance goes to every day cell.
			Calendar tmpCal = (Calendar) _calendar.clone();
			Calendar tmpCal2 = (Calendar) _calendar.clone();
			tmpCal2.set(Calendar.HOUR_OF_DAY, 0);
			tmpCal2.set(Calendar.MINUTE, 0);
			tmpCal2.set(Calendar.SECOND, 0);
			Calendar tmpPrevCal = (Calendar) _calendar.clone();
			tmpPrevCal.add(Calendar.MONTH, -1);
			int prevMonthDays = tmpPrevCal.getActualMaximum(Calendar.DAY_OF_MONTH);
			tmpPrevCal.add(Calendar.MONTH, 2);
			tmpCal.setFirstDayOfWeek(PreferenceHelper.getWeekStatsAt());
			Calendar weekCal = (Calendar) tmpCal.clone();
			weekCal.setMinimalDaysInFirstWeek(1);
			// With a minimal first week of one day, this counts every row the month touches,
			// including partial first and last weeks.
			int weeks = weekCal.getActualMaximum(Calendar.WEEK_OF_MONTH);
			_weeks = weeks;
			int day;
			int curday;
			int dayOffset;
			int monthDays;
			tmpCal.set(Calendar.DATE, 1);
			int weeknr = DateFactory.getWeekNumber(tmpCal);
			dayOffset = tmpCal.get(Calendar.DAY_OF_WEEK) - 2;
			// Offset of the 1st from the configured week start, using Calendar's
			// Sunday=1..Saturday=7. For example, a Monday start (2) with the 1st on a Wednesday
			// (4) gives 2. A 1st on Sunday gives -1, which becomes 6.
			day = tmpCal.get(Calendar.DAY_OF_WEEK) - PreferenceHelper.getWeekStatsAt();
			monthDays = tmpCal.getActualMaximum(Calendar.DAY_OF_MONTH);
			day = (day == -1) ? 6 : day;

			if (PreferenceHelper.getWeekStatsAt() != Calendar.MONDAY) {
				// For other starts the raw offset can go down to -6. For example, a Saturday start
				// (7) with the 1st on Monday (2) gives -5 + 7 = 2.
				day = day < 0 ? day + 7 : day;
			}

			curday = PreferenceHelper.getWeekStatsAt();

			_firstDay = day;
			_adapter.clear();

			boolean showWknr = (PreferenceHelper.getShouldHideWeekNumbers()) ? false : true;

			// week number cell
			if (showWknr) {
				_adapter.add(new CalendarCellModel());
			}

			// weekday cells
			for (int i = 0; i < 7; i++) {

				// Wraps past Saturday (7) back to Sunday (1), so the seven headers follow on from
				// the configured week start.
				if (curday == 8) {
					curday = Calendar.SUNDAY;
				}

				tmpCal.set(Calendar.DAY_OF_WEEK, curday);
				curday++;
				DateFormatter df = new DateFormatter("E");
				String str = df.format(tmpCal.getTime());
				// Only the uppercase first letter of the localized day name is shown.
				str = str.substring(0, 1).toUpperCase();
				_adapter.add(new CalendarCellModel(CalendarCellModel.TYPE_DAYNAME, str));

			}

			for (int i = 0; i < (weeks) * 7; i++) {

				/**
				 * show week number leftmost every seven days
				 */

				if (i % 7 == 0 && showWknr) {

					// recheck if we are exceeding the number of week in a year
					if (weeknr > tmpCal.getActualMaximum(Calendar.WEEK_OF_YEAR)) {
						weeknr = 1;
					}

					_adapter.add(new CalendarCellModel(CalendarCellModel.TYPE_WEEKNR, weeknr + ""));
					weeknr++;

				}

				if (i < day) {
					// Counts back from the previous month's last day. For example, with 31 days
					// and day = 2, i = 0 gives 30 and i = 1 gives 31.
					_adapter.add(new CalendarCellModel(CalendarCellModel.TYPE_PREVIOUS_MONTH, (prevMonthDays - ((day - 1) - i)) + ""));
				} else if (i - day >= monthDays) {
					// Numbers the next month's days from 1. For example, with 30 days and day = 2,
					// i = 32 gives 1.
					_adapter.add(new CalendarCellModel(CalendarCellModel.TYPE_NEXT_MONTH, (i + 1 - monthDays - day) + ""));
				} else {
					_adapter.add(new CalendarCellModel(CalendarCellModel.TYPE_DAY, (i + 1 - day) + "", tmpCal2));
				}

			}

			// The +1 reserves a row for the weekday headers. For example, a 700-pixel height and 5
			// weeks gives 116 pixels per row.
			_adapter.rowHeight = _height / (weeks + 1);
			_adapter.notifyDataSetChanged();

		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Only the first measure with a nonzero size triggers the build. Later measures update
		// _height without rebuilding.
		boolean init = _height == 0;
		_height = MeasureSpec.getSize(heightMeasureSpec);

		if (init) {
			_redraw();
		}

	}

	/* info functions */
	public boolean isToday(CalendarCellModel model) {

		// The value must be a day number, or parseInt throws NumberFormatException. That day
		// within _calendar's month is compared with the current date.
		int day = Integer.parseInt(model.value);
		Calendar now = DateFactory.getCalendarInstance();
		Calendar tmp = (Calendar) _calendar.clone();
		tmp.set(Calendar.DAY_OF_MONTH, day);
		return DateHelper.isSameDay(tmp, now);

	}

	public boolean isSelected(CalendarCellModel model) {

		Calendar tmp = (Calendar) _calendar.clone();
		// Puts the cell's day into _calendar's month, so this is true only when the value matches
		// _calendar's own day of month.
		tmp.set(Calendar.DAY_OF_MONTH, Integer.parseInt(model.value));
		return DateHelper.isSameDay(tmp, _calendar);

	}

	/**
	 * Calendar adapter
	 */
	public class _CalendarAdapter extends BaseAdapter {

		/* properties */
		public int rowHeight = 0;
		public CalendarView calendarView = null;
		private ArrayList<CalendarCellModel> _items;
		private Context _context;

		/* public functions */
		public _CalendarAdapter(Context context) {

			_context = context;
			_items = new ArrayList<CalendarCellModel>();

		}

		/**
		 * A new cell is made only when there is no recycled view, and it gets the CalendarView
		 * before the model is bound. Recycled cells are just rebound to the model at this
		 * position.
		 */
		public View getView(int position, View convertView, ViewGroup parentView) {

			final CalendarCellModel model = (CalendarCellModel) this.getItem(position);
			ViewGroup v = (ViewGroup) convertView;

			if (convertView == null) {

				try {
					Class<?> viewClass = calendarView.getViewClass();
					Constructor<?> constructor = viewClass.getConstructor(Context.class, int.class);
					// Every cell is built with the current rowHeight, which is why setRowHeight
					// resets the adapter.
					v = (ViewGroup) constructor.newInstance(_context, rowHeight);

				} catch (Exception e) {
					Log.e("weekcal", e.toString());
				}

				convertView = v;
				// Records the view under the position it was created for. A recycled view stays
				// under that original key even when it later shows another position.
				_views.put(position + "", v);
				((CalendarCellViewInterface) v).setCalendarView(calendarView);

			}

			((CalendarCellViewInterface) v).setCalendarModel(model);
			return convertView;

		}

		public View getViewByPosition(int p) {
			return _views.get(p + "");
		}

		public void add(CalendarCellModel obj) {
			_items.add(obj);
		}

		public void clear() {
			_items.clear();
		}

		public int getCount() {
			return _items.size();
		}

		public Object getItem(int i) {
			return _items.get(i);
		}

		public long getItemId(int i) {
			// Every item reports id 0.
			return 0;
		}

	}

}
