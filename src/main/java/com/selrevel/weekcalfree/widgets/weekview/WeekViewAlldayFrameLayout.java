/*
 * Builds and paints the all-day strip of a week view: a header row of day labels, a left caption,
 * and a scroll area with one vertical column per day that callers fill through
 * getLinearLayoutForday. drawFrame must run after weekView is set; it records width and day count,
 * creates the child views and fills the column list. getFrame is the single source of column
 * geometry for child placement, hit-testing and onDraw. One touch listener, shared by this view
 * and its children, forwards events to the week view and starts a long-hold timer that asks the
 * main frame listener to create an all-day event on the touched day.
 */
package com.selrevel.weekcalfree.widgets.weekview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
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
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.helpers.DateHelper;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.Localization;
import com.selrevel.weekcalfree.helpers.PreferenceHelper;
import com.selrevel.weekcalfree.layouts.LockableScrollView;
import com.selrevel.weekcalfree.views.WeekView;
import com.telnetro.events.UITimerEvent;
import com.telnetro.utils.ArrayUtils;
import com.telnetro.utils.UITimer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint({ "NewApi", "DefaultLocale" })
public class WeekViewAlldayFrameLayout extends FrameLayout { 
	// Pixel sizes: MIN_HEIGHT and MAX_HEIGHT bound the scroll area's height, and DAY_HEIGHT is the
	// header row's height and the vertical offset of everything below it.
	public static int MAX_HEIGHT = 100;
	public static int MIN_HEIGHT = 36;
	public static int DAY_HEIGHT = 30;
		
	public WeekView weekView;
	
	private int _days;
	// Largest scroll-area height applied since the last resetHeight; it starts at 0.
	private int _height;
	private int _width;	
	private LockableScrollView _scrollView;
	private LinearLayout _mainLinearLayout;
	private ArrayList<LinearLayout> _linearLayouts;
	
    private Point _touchPoint = new Point();
    private OnTouchListener _touchListener;
    private UITimer _touchTimer;
	
	public WeekViewAlldayFrameLayout(final Context context) {
		super(context);
		// ViewGroups skip onDraw by default, so this is needed for the grid and shading to appear.
		setWillNotDraw(false);
		_initialize();
	}
	
	public WeekViewAlldayFrameLayout(final Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		_initialize();
	}
																																																					
	public WeekViewAlldayFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		_initialize();
	}
	
	private void _initialize() {
		UITimerEvent timerEvent = new UITimerEvent() {
			@Override
			public void onFinished(UITimer timer) {
				// Fires once the hold timeout passes without an up or cancel; a day index of -1
				// means the press was outside every column, so nothing is created.
				if (weekView.getMainFrame().listener != null) {
					int x = _touchPoint.x;
					int dayIndex = getDayIndexFromX(x);
					if (dayIndex > -1) {
						weekView.getMainFrame().listener.onCreateNewAllDayEvent(dayIndex);
					}
				}
			}			
		};
		
		_touchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				
				// Every event reaches the week view first, whatever this listener then returns.
				weekView.onTouchEvent(event);
				
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						_touchPoint.x = (int) event.getRawX();
						_touchPoint.y = (int) event.getRawY();
						// Returning true on down is what delivers the later up or cancel events
						// here, so a short tap can cancel the timer before it fires.
						_touchTimer = new UITimer(timerEvent, Globals.LONG_HOLD_TIMEOUT);
						return true;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						if (_touchTimer != null) {
							_touchTimer.cancel();
						}
						break;
				}
				return false;
			}
		};
		
		setOnTouchListener(_touchListener);
	}
		
	// Linear scan over getFrame; with width 700 and 7 days each column is 100 wide from x=50, so
	// x=260 falls in [250,350) and gives 2, while x below 50 gives -1.
	public int getDayIndexFromX(int x) {
		for (int i = 0; i < _days; i++) {
			Rect frame = getFrame(i);			
			if (x >= frame.left && x < frame.right) return i;
		}
		return -1;
	}
	
	public void clear() {
		if (_linearLayouts != null) {
			for (LinearLayout ll : _linearLayouts) {
				ll.removeAllViews();
			}
		}
	}
	
	public void clear(int index) {
		if (_linearLayouts != null) {
			// Unlike getLinearLayoutForday, the index is not clamped, so it must be within the
			// column count.
			_linearLayouts.get(index).removeAllViews();
		}
	}

	
	public LinearLayout getLinearLayoutForday(int day) {
		if (_linearLayouts == null) return null;
		// Out-of-range days are clamped to the first or last column, e.g. day 9 of 7 columns gives
		// 6; an empty list still reaches get(0).
		day = Math.max(0, Math.min(day, _linearLayouts.size() - 1));
		return _linearLayouts.get(day);
	}
	
	public LockableScrollView getScrollView() {
		return _scrollView;
	}
	
	public void drawFrame(int width, int days) {		
		_width = width;
		_days = days;
		invalidate();

		_scrollView = new LockableScrollView(getContext());
		_scrollView.setOnTouchListener(_touchListener);
		_scrollView.setScrollbarFadingEnabled(false);
		// The 50 px left margin matches the caption width and getFrame's starting x, and
		// DAY_HEIGHT + 1 keeps the columns just below the header line drawn in onDraw.
		FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT);
		rlp.topMargin = DAY_HEIGHT + 1;
		rlp.bottomMargin = 2;
		rlp.leftMargin = 50;
		addView(_scrollView, rlp);
		
		_mainLinearLayout = new LinearLayout(getContext());
		_mainLinearLayout.setOrientation(LinearLayout.HORIZONTAL);		
		_mainLinearLayout.setOnTouchListener(_touchListener);
		
		FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		_scrollView.addView(_mainLinearLayout, mainParams);
		
		_linearLayouts = new ArrayList<LinearLayout>();		
		_linearLayouts.clear();
			
		for (int i = 0; i < _days; i++) {
			LinearLayout layout = new LinearLayout(getContext());
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setOnTouchListener(_touchListener);
			// Zero width with weight 1 splits the row evenly; the 1 px left margin leaves the
			// separator line visible.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
			lp.leftMargin = 1;
			_mainLinearLayout.addView(layout, lp);
			_linearLayouts.add(layout);
		}
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("E d", Localization.getLocale());
		// Cloned so advancing a day per label leaves the week view's own begin calendar unchanged.
		Calendar cal = (Calendar) weekView.getBeginCalendar().clone();
		
		Calendar today = DateFactory.getCalendarInstance();
		
		for (int i = 0; i < _days; i++) {
			TextView txt = new TextView(getContext());
			txt.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			txt.setGravity(Gravity.CENTER);
			
			if (DateHelper.isSameDay(cal, today) == false) {			
				txt.setTextColor(getResources().getColor(R.color.light_gray));
			} else {
				txt.setTextColor(getResources().getColor(R.color.today));
			}
			
			txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.eventviewtextsize));			
			txt.setText(dateFormat.format(cal.getTime()).toUpperCase(Localization.getLocale()));
			
			Rect frame = getFrame(i);
			// Labels are placed absolutely from getFrame so they line up with the separators drawn
			// in onDraw.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(frame.right - frame.left, DAY_HEIGHT, Gravity.LEFT);
			lp.leftMargin = frame.left;
			addView(txt, lp);		
			
			cal.add(Calendar.DATE, 1);
		}
		
		TextView txt = new TextView(getContext());
		txt.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		txt.setGravity(Gravity.LEFT);
		txt.setTextColor(getResources().getColor(R.color.light_gray));
		txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.weekviewtimesize));
		txt.setText(getResources().getString(R.string.all_day));
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(50, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT);
		lp.leftMargin = 2;
		lp.topMargin = DAY_HEIGHT + 2;
		addView(txt, lp);
		
		// Before layout the row's height is still 0, so this gives max(36, min(100, 3)) = 36.
		refreshSize();
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		Rect rect = canvas.getClipBounds();
		
		Paint paint = new Paint();		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getResources().getColor(R.color.weekview_morning_evening));
		int[] weekenddays = PreferenceHelper.getWeekendDays();
		
		Calendar cal = (Calendar) weekView.getBeginCalendar().clone();
		Calendar today = DateFactory.getCalendarInstance();
		
		for (int i = 0; i < _days; i++) {				
			Rect frame = getFrame(i);
			
			// Today's highlight takes priority over weekend shading for the same column.
			if (DateHelper.isSameDay(cal, today) && PreferenceHelper.getWeekViewHighlightCurrentDay()) {		
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(getResources().getColor(R.color.today_light));
				canvas.drawRect(frame.left, DAY_HEIGHT, frame.right, rect.bottom, paint);			
			} else if (PreferenceHelper.getWeekViewDarkenWeekendDays() && ArrayUtils.arrayContainsInteger(weekenddays, cal.get(Calendar.DAY_OF_WEEK))) {
				paint.setColor(getResources().getColor(R.color.weekview_morning_evening));		
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(frame.left, DAY_HEIGHT, frame.right, rect.bottom, paint);
			}
			
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1);
			paint.setColor(getContext().getResources().getColor(R.color.light_gray));
			canvas.drawLine(frame.left, 0, frame.left, rect.bottom, paint);
			
			cal.add(Calendar.DATE, 1);
		}
		
		// Uses the 1 px stroke left by the last loop pass for the line under the header.
		canvas.drawLine(0, DAY_HEIGHT, rect.right, DAY_HEIGHT, paint);
		
		paint.setStrokeWidth(2);
		canvas.drawLine(0, rect.bottom - 1, rect.right, rect.bottom - 1, paint);
	}
	
	// Divides the remaining width by the remaining columns so the remainder goes to later columns:
	// width 10 and 3 days give [50,53), [53,56) and [56,60). An index past the last column yields
	// a rect starting at 50 + _width.
	public Rect getFrame(int index) {
		Rect rect = new Rect();
		
		int x = 50;
		int w = 0;
		int width = _width;
		for (int i = 0; i < _days; i++) {
			w = width / (_days - i);
			if (i == index) break;
			width -= w;
			x += w;
		}
		rect.left = x;
		rect.right = x + w;
		
		return rect;
	}
	
	public void refreshSize() {
		if (_mainLinearLayout == null) return;

		// Adds 3 px to the content height and clamps it, so 60 becomes 63 and 200 becomes 100.
		int h = Math.max(MIN_HEIGHT, Math.min(MAX_HEIGHT, _mainLinearLayout.getHeight() + 3));
		
		// The strip only grows; shrinking needs resetHeight first.
		if (h < _height) return;
		
		_height = h;
		// The scrollbar shows only when the height is capped, the one case where content can
		// overflow.
		_scrollView.setVerticalScrollBarEnabled(h == MAX_HEIGHT);
		// The parent's layout params must be LinearLayout.LayoutParams or this cast fails.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
		lp.height = DAY_HEIGHT + h;
		setLayoutParams(lp);
	}	
	
	public void resetHeight() {
		_height = 0;		
	}

	public void onDestroyView() {
		Log.w("ui", "WeekViewAlldayFrameLayout: onDestroyView()");
		// With these cleared, refreshSize returns early, but onDraw and the touch timer still
		// dereference weekView.
		_mainLinearLayout = null;
		weekView = null;
		_scrollView = null;
		_linearLayouts = null;
	}
}
