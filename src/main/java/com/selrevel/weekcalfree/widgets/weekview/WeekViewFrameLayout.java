/*
 * Draws the hour grid behind a week or day calendar: hour labels as child TextViews, plus painted
 * bands for off-hours, weekends and today, and vertical day lines aligned with the top frame's day
 * rectangles. Single-finger touches are forwarded to the week view, and holding a finger at least
 * 50 px from the left edge for the long-hold timeout asks the listener to create an event at that
 * day and half hour. A two-finger vertical pinch scales the canvas live; on release it stores a
 * new column height, rebuilds the labels, repositions event views and restores the scroll around
 * the pinch centre. drawFrame must run before drawing, and weekView and topFrame must be set
 * beforehand, because drawFrame and onDraw dereference them.
 */
package com.selrevel.weekcalfree.widgets.weekview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.events.WeekViewListener;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.helpers.DateHelper;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.Localization;
import com.selrevel.weekcalfree.helpers.PreferenceHelper;
import com.selrevel.weekcalfree.layouts.LockableScrollView;
import com.selrevel.weekcalfree.views.WeekView;
import com.telnetro.events.UITimerEvent;
import com.telnetro.utils.ArrayUtils;
import com.telnetro.utils.DisplayUtils;
import com.telnetro.utils.UITimer;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WeekViewFrameLayout extends FrameLayout
{
	public WeekViewFrameLayout(Context context) {
		super(context);
		_initialize();
	}

	public WeekViewFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		_initialize();
	}

	public WeekViewFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_initialize();
	}

	private void _initialize()
	{
		// Skips onDraw until drawFrame re-enables drawing, so no grid is painted before a column
		// height has been loaded.
		this.setWillNotDraw(true);

		this._touchPoint = new Point();
		// Fires when a hold outlasts the timeout. The y position becomes an hour plus a half-hour
		// flag. With a column height of 100, y=250 gives hour 2 and fraction 0.5, which is not
		// above 0.5, so minute 0. y=260 gives 2:30. The hour is capped at 23, and a day index of
		// -1 (x outside every day column) creates nothing.
		this._timerEvent = new UITimerEvent()
		{
			@Override
			public void onFinished(UITimer timer) {
				if (listener != null) {
					int x = _touchPoint.x;
					int hours = (int) Math.floor((double)_touchPoint.y / getColumnHeight());
					double hourPerc = ((double)_touchPoint.y / getColumnHeight()) - hours;

					if (hours > 23) hours = 23;

					int mins = hourPerc > 0.5 ? 30 : 0;

					int id = weekView.getTopFrame().getDayIndexFromX(x);
					if (id > -1) {
						listener.onCreateNewEvent(id, hours, mins);
					}
				}
			}

		};
		this.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch (View view, MotionEvent event)
			{
				// A second pointer cancels any pending long hold and starts or continues the
				// pinch. Only single-pointer events reach the week view.
				if (event.getPointerCount() > 1) {
					if (_touchTimer != null) _touchTimer.cancel();
					_touchTimer = null;
					_multiTouch(event);
				} else {
					weekView.onTouchEvent(event);
				}

				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					// A hold is only armed when no pinch is active (-1 sentinel). x below 50 is
					// the hour-label strip, so holding there never creates an event.
					if (_beginDistance == -1) {
						_touchPoint.x = (int)event.getX();
						_touchPoint.y = (int)event.getY();

						if (_touchPoint.x >= 50)
							_touchTimer = new UITimer(_timerEvent, Globals.LONG_HOLD_TIMEOUT);
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					_endMultitouch();

					if (_touchTimer != null) _touchTimer.cancel();
					break;
				}

				// Every event is consumed.
				return true;
			}
		});
	}

	/**
	 * Same handling as the touch listener, but the scroll offset is added so the stored point is
	 * in content coordinates. Any MOVE cancels the hold, so a drag or scroll never creates an
	 * event.
	 */
	public void touchEvent(MotionEvent event, LockableScrollView scrollView)
	{
		if (event.getPointerCount() > 1) {
			if (_touchTimer != null) _touchTimer.cancel();
			_touchTimer = null;
			_multiTouch(event);
		} else {
			weekView.onTouchEvent(event);
		}

		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			if (_beginDistance == -1) {
				_touchPoint.x = (int)event.getX();
				_touchPoint.y = (int)event.getY() + scrollView.getScrollY();

				if (_touchPoint.x >= 50)
					_touchTimer = new UITimer(_timerEvent, Globals.LONG_HOLD_TIMEOUT);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			_endMultitouch();
			_endTouchDown();
			break;
		case MotionEvent.ACTION_MOVE:
			_endTouchDown();
			break;
		default:
			break;
		}
	}
	
	private void _endTouchDown()
	{
		if (_touchTimer != null)
		{
			_touchTimer.cancel();
			_touchTimer = null;
		}
	}
	
	/**
	 * Uses only the vertical distance between the first two pointers. The first call locks
	 * scrolling and paging, then records the start distance and the visible centre as a fraction
	 * of canvas height. Later calls set scale = 1 + (distance - start)/200; spreading from 100 to
	 * 300 px gives scale 2, which onDraw applies.
	 */
	private void _multiTouch(MotionEvent motionEvent)
	{
		float distance = Math.abs(motionEvent.getY(0) - motionEvent.getY(1));

		if (_beginDistance == -1) {
			weekView.getScrollView().setScrollingEnabled(false);
			Globals.mainActivity.pager.setPagingEnabled(false);

			_beginDistance = distance;
			_midY = (float)weekView.getScrollView().getScrollY() + ((float)weekView
					.getScrollView().getHeight()/2);
			_midY = _midY/_canvasHeight;
		} else {
			_scale = ((distance - _beginDistance)/200)+1;
			invalidate();
		}
	}
	
	/**
	 * Returns false when no pinch is in progress. Otherwise it commits the clamped scale and
	 * unlocks scrolling and paging.
	 */
	private boolean _endMultitouch()
	{
		boolean ret = true;

		if (_beginDistance == -1) {
			ret = false;
		} else {
			_changeScale();
			weekView.getScrollView().setScrollingEnabled(true);
			Globals.mainActivity.pager.setPagingEnabled(true);

			// Heights are multiplied by the clamped scale, so 80 * 1.5 gives 120. The result is
			// saved under the key drawFrame reads back.
			_columnHeight = (int) (getColumnHeight() * _scale);
			_canvasHeight = _canvasHeight * _scale;

			PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
					.putInt(_columnHeightPreferenceManagerKeyString, _columnHeight).commit();

			// The view stays hidden through relayout and becomes visible only after the posted
			// scroll runs, so the intermediate position is not shown.
			this.setVisibility(View.INVISIBLE);
			this.redrawFrame();
			weekView.repositionEventViews();

			// Turns the centre fraction back into pixels on the new canvas and centres it in the
			// viewport. Fraction 0.5, canvas 2400 and viewport 800 scroll to 800.
			_midY = _midY * _canvasHeight;
			final float offset = _midY - ((float) weekView.getScrollView().getHeight() / 2);
			post(new Runnable() {
				@Override
				public void run() {
					weekView.getScrollView().scrollTo(0, (int) offset);
					WeekViewFrameLayout.this.setVisibility(View.VISIBLE);
				}
			});

			// Resets the sentinels so the next gesture starts fresh and onDraw draws unscaled.
			_beginDistance = -1;
			_scale = 1;
			_midY = 0;
		}

		return ret;
	}

	public void redrawFrame()
	{
		this.drawFrame(Globals.screenWidth, _days);
	}

	/**
	 * The key depends on the view type (1 uses the day-view key). The stored height defaults to a
	 * screen height divided by 11. Total height is column height times the shown hours. If that is
	 * shorter than the scroll view, it is stretched and the column height recomputed by integer
	 * division: 900 / 10 hours gives 90.
	 */
	public void drawFrame(int width, int days)
	{
		_columnHeightPreferenceManagerKeyString = "weekViewColumnHeightInt";
		if (weekView.getType() == 1) {
			_columnHeightPreferenceManagerKeyString = "dayViewColumnHeightInt";
		}

		_columnHeight = PreferenceManager.getDefaultSharedPreferences(getContext())
				.getInt(_columnHeightPreferenceManagerKeyString,
						Globals.screenHeight / 11);

		boolean hour24 = DateFormat.is24HourFormat(getContext());
		// In 12-hour format the am/pm marker goes on a second line under the time.
		SimpleDateFormat sf = new SimpleDateFormat(hour24 ? "HH:mm" : "h:mm'\n'aa",
				Localization.getLocale());
		int startTime = 0, endTime = 24;
		if (PreferenceHelper.getOnlyShowDaytimeHours()) {
			startTime = PreferenceHelper.getDayStartsAt();
			endTime = PreferenceHelper.getDayEndsAt();
		}

		// Clears earlier labels so repeated calls do not stack them.
		this.removeAllViews();

		this._days = days;
		// Assumes the parent is a LinearLayout; another parent type makes this cast throw.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.getLayoutParams();
		lp.height = this.getColumnHeight() * (endTime - startTime);

		if (weekView != null && weekView.getScrollView() != null
				&& lp.height < weekView.getScrollView().getHeight()) {
			lp.height = weekView.getScrollView().getHeight();
			_columnHeight = lp.height / (endTime - startTime);
		}

		this.setLayoutParams(lp);

		int y = 0;

		Calendar cal = DateFactory.getCalendarInstance();
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, startTime);

		// One label per shown hour, each placed 1 px below its hour's top line at the left edge.
		for (int i = startTime; i < endTime; i++) {
			TextView txt = new TextView(this.getContext());
			txt.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			txt.setGravity(Gravity.LEFT);
			txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(
					R.dimen.weekviewtimesize));
			txt.setTextColor(getResources().getColor(R.color.light_gray));
			txt.setText(sf.format(cal.getTime()));

			LayoutParams lpf = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			lpf.topMargin = y + 1;
			lpf.leftMargin = 2;
			lpf.gravity = Gravity.TOP;

			this.addView(txt, lpf);

			cal.add(Calendar.HOUR, 1);
			y += getColumnHeight();
		}

		this.setWillNotDraw(false);
	}

	public int getColumnHeight()
	{
		return _columnHeight;
	}

	/**
	 * Keeps the scaled height between the scroll view height and 40 times it. With a 1000 px view,
	 * an 800 px viewport and scale 0.5, h=500 is raised to 800 and the scale becomes 0.8.
	 */
	private void _changeScale()
	{
		float h = (_scale * this.getHeight());

		if (h < weekView.getScrollView().getHeight()) {
			h = weekView.getScrollView().getHeight();
			_scale = (h/this.getHeight());
		} else if (h > (weekView.getScrollView().getHeight() * 40)) {
			h = (weekView.getScrollView().getHeight() * 40);
			_scale = (h/this.getHeight());
		}
	}

	@Override
	@SuppressLint({ "DrawAllocation", "NewApi" })
	protected void onDraw(Canvas canvas) {
		// The canvas height is stored for the pinch fractions, and scaling is anchored at the
		// pinch centre so that point stays in place.
		_canvasHeight = canvas.getHeight();
		_changeScale();
		canvas.scale(1, _scale, 0, _midY * _canvasHeight);

		int startTime = 0, endTime = 24;
		if (PreferenceHelper.getOnlyShowDaytimeHours()) {
			startTime = PreferenceHelper.getDayStartsAt();
			endTime = PreferenceHelper.getDayEndsAt();
		}

		Rect rect = canvas.getClipBounds();
		// Clips to the shown hours; any exception from clipPath is ignored and drawing goes on
		// unclipped.
		try {
			Path p = new Path();
			p.addRect(new RectF(0, 0, rect.right, (endTime - startTime) * getColumnHeight()),
					Path.Direction.CW);
			canvas.clipPath(p);
		} catch (Exception e) {

		}
		Paint p = new Paint();

		// Column index of today within the visible days, or -1 when today is not shown.
		int todayId = -1;
		Calendar cal = (Calendar) weekView.getBeginCalendar().clone();
		Calendar today = DateFactory.getCalendarInstance();
		for (int i = 0; i < _days; i++) {
			if(DateHelper.isSameDay(cal, today)) {
				todayId = i;
				break;
			}
			cal.add(Calendar.DATE, 1);
		}

		int regularColor = Color.WHITE;
		int eveningColor = getResources().getColor(R.color.weekview_morning_evening);

		p.setStyle(Paint.Style.FILL);
		p.setColor(regularColor);
		canvas.drawRect(rect, p);
		// From here the bands and dashed lines start at x=50, leaving the label strip white. Solid
		// hour lines still start at 0.
		rect.left = 50;

		// Without off-hours bands, these defaults let the weekend fill cover the whole day height.
		int hours8Top = 0, hours19Top = getColumnHeight() * 24;

		// Only when all 24 hours are shown: bands above the day start and from the day end down to
		// the clip bottom.
		if (!PreferenceHelper.getOnlyShowDaytimeHours()) {
			p.setColor(eveningColor);

			hours8Top = getColumnHeight() * (PreferenceHelper.getDayStartsAt() - startTime);
			rect.bottom = hours8Top;
			canvas.drawRect(rect, p);

			hours19Top = getColumnHeight() * (PreferenceHelper.getDayEndsAt() - startTime);
			rect.top = hours19Top;
			rect.bottom = canvas.getClipBounds().bottom;
			canvas.drawRect(rect, p);
		}

		int[] weekenddays = PreferenceHelper.getWeekendDays();
		cal = (Calendar) weekView.getBeginCalendar().clone();
		for (int i = 0; i < _days; i++) {
			// Weekend columns get the weekend off-hours colour over their full height, then the
			// daytime span is painted over in the evening colour.
			if (PreferenceHelper.getWeekViewDarkenWeekendDays() && ArrayUtils.arrayContainsInteger(
					weekenddays, cal.get(Calendar.DAY_OF_WEEK))) {
				Rect rect2 = this.topFrame.getFrame(i);

				if (!PreferenceHelper.getOnlyShowDaytimeHours()) {
					p.setColor(getResources().getColor(R.color.weekview_morning_evening_weekends));
					canvas.drawRect(rect2.left, 0, rect2.right, rect.bottom, p);
				}

				p.setColor(eveningColor);
				canvas.drawRect(rect2.left, hours8Top, rect2.right, hours19Top, p);
			}

			cal.add(Calendar.DATE, 1);
		}

		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(1);
		p.setColor(getResources().getColor(R.color.light_gray));
		
		final Paint dp = new Paint();
		dp.setStyle(Paint.Style.STROKE);
		dp.setStrokeWidth(1);
		dp.setColor(getResources().getColor(R.color.light_gray));
		dp.setAlpha(75);
		// Dashes are 1 dp on and 2 dp off, used for the faint half-hour lines.
		dp.setPathEffect(new DashPathEffect(new float[] {
				DisplayUtils.dpToPx(1, getContext()),
				DisplayUtils.dpToPx(2, getContext()) }, 0));

		for(int i = 0; i < _days; i++) {
			Rect rect2 = this.topFrame.getFrame(i);
			
			// Today's column is filled, with a separate tint over its off-hours parts when those
			// are shown.
			if (i == todayId && PreferenceHelper.getWeekViewHighlightCurrentDay()) {
				Paint todayPaint = new Paint();
				todayPaint.setStyle(Paint.Style.FILL);
				todayPaint.setColor(getResources().getColor(R.color.today_light));
				canvas.drawRect(rect2.left, 0, rect2.right, rect.bottom, todayPaint);

				if (!PreferenceHelper.getOnlyShowDaytimeHours()) {
					todayPaint.setColor(getResources().getColor(R.color.today_light_evening));
					canvas.drawRect(rect2.left, 0, rect2.right, hours8Top, todayPaint);
					canvas.drawRect(rect2.left, hours19Top, rect2.right, rect.bottom, todayPaint);
				}
			}

			canvas.drawLine(rect2.left, 0, rect2.left, rect.bottom, p);
		}
		
		// Each pass draws a dashed line at the half hour and a solid line at the bottom of that
		// hour, starting one column down.
		int hh = getColumnHeight();
		int tempColumnHeight = getColumnHeight() / 2;

		for (int i = startTime; i < endTime; i++) {
			canvas.drawLine(rect.left, tempColumnHeight, rect.right, tempColumnHeight, dp);

			canvas.drawLine(0, hh, rect.right, hh, p);
			hh += getColumnHeight();
			tempColumnHeight += getColumnHeight();
		}
	}

	/**
	 * Pixel top of an hour, counted from the first shown hour. With a day starting at 8 and column
	 * 60, hour 10 gives 120, and hours before the start give negative values.
	 */
	public int getHourPosition(int hour) {
		int startHour = 0;
		if (PreferenceHelper.getOnlyShowDaytimeHours()) startHour = PreferenceHelper.getDayStartsAt();
		return (hour - startHour) * getColumnHeight();
	}

	/**
	 * Drops references and cancels any pending hold. After this the view must not be touched or
	 * drawn, since the fields those paths read are null.
	 */
	public void onDestroyView()
	{
		Log.w("ui", "WeeekViewFrameLayout: onDestroyView()");
		this.setOnTouchListener(null);
		this.topFrame = null;
		this.listener = null;
		this.weekView = null;
		this._touchPoint = null;
		if (_touchTimer != null) _touchTimer.cancel();
		_touchTimer = null;
	}

	private UITimerEvent _timerEvent;
	private UITimer _touchTimer;
	/**
	 * _beginDistance is -1 while no pinch is active. _midY holds a fraction of canvas height
	 * during a pinch and is 0 otherwise.
	 */
	private float _beginDistance = -1, _scale = 1, _midY;
	private Point _touchPoint;
	/**
	 * _columnHeight stays -1 until drawFrame loads it.
	 */
	private int _days, _columnHeight = -1;
	private String _columnHeightPreferenceManagerKeyString;
	private float _canvasHeight = 0;

	public WeekViewListener listener;
	public WeekViewAlldayFrameLayout topFrame;
	public WeekView weekView;
}
