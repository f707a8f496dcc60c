/*
 * Renders one calendar event in the week grid and lets the user drag it with a long press. A touch
 * down records the screen point and starts a UITimer. If the finger lifts first, the timer is
 * cancelled. Once the timer fires, _startedDragging captures the view's layout margins and drag
 * moves the view by the finger's offset. All-day events are first moved into the top frame. Every
 * move and the drop are reported to the listener. Text, text colour and an optional emoji are
 * built from the event in _changeText. onDraw paints a rounded, gradient-shaded body in the event
 * colour.
 */
package com.selrevel.weekcalfree.widgets.weekview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.events.WeekViewListener;
import com.selrevel.weekcalfree.factories.ColorFactory;
import com.selrevel.weekcalfree.helpers.DateFormatter;
import com.selrevel.weekcalfree.helpers.Emojis;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.PreferenceHelper;
import com.selrevel.weekcalfree.views.WeekView;
import com.telnetro.events.UITimerEvent;
import com.telnetro.providers.calendars.ESCalendarEvent;
import com.telnetro.utils.DisplayUtils;
import com.telnetro.utils.UITimer;

import java.util.Calendar;
import java.util.Date;

@SuppressLint("NewApi") 
public class EventView extends RelativeLayout {
	public int minusMinutes;
	public Date startTime;
	
	public WeekViewListener listener;
	public WeekView weekview;
	public Calendar dayCalendar;

	/**
	 * Set in _changeText when the event carries an emoji and drawn in onDraw.
	 */
	private Drawable _emojiDrawable;
	private boolean _isDragging = false;
	/**
	 * Long-hold timer; a drag starts only if it runs out before the finger lifts or a second
	 * pointer arrives.
	 */
	private UITimer _timer = null;
	/**
	 * Raw screen point where the press began.
	 */
	private Point _startDragPoint;
	/**
	 * Layout margins at the moment dragging began; drag offsets are added to these.
	 */
	private Point _startPoint;
	private Point _framePosition;
	/**
	 * Reused for every listener callback rather than allocating a new Point per move.
	 */
	private Point _dragPoint;
	private ESCalendarEvent _event;

	private TextView _txt;
	private ImageView _glowImage = null;
	private boolean _selected = false;
	
	public EventView(Context context) {
		super(context);
		this.minusMinutes = 0;
		this.startTime = null;
		this._startDragPoint = new Point();
		this._startPoint = new Point();
		this._framePosition = new Point();
		this._dragPoint = new Point();
		
		// A ViewGroup skips onDraw by default; turning this off lets the custom body painting run.
		this.setWillNotDraw(false);
		this._initialize();
	}
	
	public EventView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.minusMinutes = 0;
		this.startTime = null;
		this._startDragPoint = new Point();
		this._startPoint = new Point();
		this._framePosition = new Point();
		this._dragPoint = new Point();
		
		this.setWillNotDraw(false);
		this._initialize();
	}
	
	public EventView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		this.minusMinutes = 0;
		this.startTime = null;
		this._startDragPoint = new Point();
		this._startPoint = new Point();
		this._framePosition = new Point();
		this._dragPoint = new Point();
		
		this.setWillNotDraw(false);
		this._initialize();
	}
	
	private void _initialize() 
	{
		// If the child is not present yet, _txt stays null and _changeText calls this again,
		// setting the touch listener anew.
		this._txt = (TextView)this.findViewById(R.id.eventTextView);
		
		this.setOnTouchListener(new OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// With a second pointer the gesture goes to the main frame and the pending
				// long-hold is cancelled, so a pinch never starts a drag.
				if (event.getPointerCount() > 1) {
					// multi-touch, give to mainFrame
					weekview.getMainFrame().onTouchEvent(event);
					if (_timer != null) {
						_timer.cancel();
					}
					_timer = null;
				} else {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: 
						_startDrag((int) event.getRawX(), (int) event.getRawY());
						break;
					case MotionEvent.ACTION_CANCEL:
					// Lifting before the timer fires cancels it, so a short tap never moves the
					// event.
					case MotionEvent.ACTION_UP: 
						if (_timer != null) {
							_timer.cancel();
						}
						_timer = null;

						if (_isDragging) {
							stopDrag();
						}
						break;
					case MotionEvent.ACTION_MOVE: 
						if (_isDragging) {
							drag((int) event.getRawX(), (int) event.getRawY());
						}
						break;
					}
				} 
				// Returning false lets the view's own touch handling, such as clicks, still run.
				return false;
			}
			
		});
	}
	
	public void setSelected(boolean selected) {
		_selected = selected;
		
		// The glow is only shown for events not drawn as all-day; other cases just redraw with the
		// new selection flag.
		if (this.getCalendarEvent() != null && !weekview._showAsAllDay(this.getCalendarEvent())) {
			if (selected) {
				// Already attached, so it returns at once and skips the invalidate below.
				if (_glowImage != null && _glowImage.getParent() != null) {
					return;
				}
				
				if (_glowImage == null) {
					_glowImage = new ImageView(this.getContext());
					_glowImage.setImageResource(R.drawable.img_glow);
					_glowImage.setScaleType(ImageView.ScaleType.FIT_XY);
				}
				// 16 larger and shifted by 8 so the glow spills 8 px past each side: a 100×40 view
				// at (50, 200) gets a 116×56 glow at (42, 192).
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(getWidth() + 16, getHeight() + 16);
				FrameLayout.LayoutParams lpself = (FrameLayout.LayoutParams) getLayoutParams();
				lp.topMargin = lpself.topMargin - 8;
				lp.leftMargin = lpself.leftMargin - 8;
				
				FrameLayout parent = (FrameLayout)getParent();
				lp.gravity = Gravity.TOP;
				parent.bringChildToFront(this);
				// After moving itself to the front, the view's index is the last slot; inserting
				// there puts the glow just beneath this view but above the other children.
				parent.addView(_glowImage, parent.indexOfChild(this), lp);
			} else {
				if (_glowImage != null && _glowImage.getParent() != null) {
					((ViewGroup) _glowImage.getParent()).removeView(_glowImage);
				}
			}
		}

		this.invalidate();
	}
	
	public double getDraggedDistance() {
		if (this.isDragging()) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
			// Straight-line distance of the current margins from the start margins: 30 right and
			// 40 down gives 50.
			return Math.sqrt(Math.pow(lp.leftMargin - this._startPoint.x, 2) + Math.pow(lp.topMargin - this._startPoint.y, 2));
		}
		return 0;
	}
	
	public void setTime(int hours, int minutes) 
	{
	  	// Wraps one day back: -1 becomes 23.
	  	if(hours < 0)
	  		hours += 24;
	  	
	  	if (android.text.format.DateFormat.is24HourFormat(this.getContext())) {
  	      // 24-hour form pads both parts: 9 and 5 give "09:05".
  	      this._changeText(((hours < 10) ? "0" : "") + hours + ":" + ((minutes < 10) ? "0" : "") + minutes);
	  	}
	  	else 
	  	{
	  		String ampm = "AM";
	  		
	  		if(hours >= 12) 
	  			ampm = "PM";
	  		
		  	// 0 becomes 12 AM, 12 stays 12 PM and 13 becomes 1 PM.
		  	hours = hours % 12;
		  	
		  	if(hours == 0)
		  		hours = 12;
		  		
	  		this._changeText(hours + ":" + ((minutes < 10) ? "0" : "") + minutes + " " + ampm);
	  	}
	}
	
	public boolean isDragging() {
		return _isDragging;
	}
	
	public void stopDrag() {
		Log.i("weekcal", "In stopdrag");
		if (this.getCalendarEvent().hasAttendees()) {
				this.dropEvent();
		} else {
			this.dropEvent();
		}
	}
	
	private void dropEvent() {
		Log.i("weekcal", "In dropEvent");
		// Clears the flag and restores the opacity lowered when dragging began before the listener
		// hears of the drop.
		_isDragging = false;
		this.setAlpha(1);
		if (listener != null) {
			listener.onEventViewStopDragging(this);
		}
	}
	
	private void _startDrag(int x, int y) 
	{
		if (_timer != null) {
			_timer.cancel();
		}
		_timer = null;
		// Dragging is offered only for editable events; when ESCalendarEvent.IS_LEGACY is set,
		// recurring events are excluded too.
		if (this.getCalendarEvent() != null 
				&& this.getCalendarEvent().isEditable() && (!ESCalendarEvent.IS_LEGACY || !this.getCalendarEvent().isRecurring())
				) {
			// Only records the press point; the timer below calls _startedDragging after
			// Globals.LONG_HOLD_TIMEOUT.
			this.startDrag(x, y, false);
			_timer = new UITimer(new UITimerEvent() {
				@Override
				public void onFinished(UITimer $timer) {
					_startedDragging();
				}
			}, Globals.LONG_HOLD_TIMEOUT);
		}
	}

	public void startDrag(int x, int y, boolean force) 
	{
		_startDragPoint.x = x;
		_startDragPoint.y = y;
		
		// force skips the long-hold wait and starts dragging at once.
		if (force) {
			this._startedDragging();
		}
	}
	
	private void _startedDragging() 
	{
		// An all-day event is moved into the top frame, placed DAY_HEIGHT down and snapped to the
		// day column under the press x. That frame's scrolling is switched off and
		// weekview.allDayDragEventView is set to this view.
		if (weekview != null && weekview._showAsAllDay(this.getCalendarEvent())) 
		{
			((ViewGroup)this.getParent()).removeView(this);
			weekview.getTopFrame().addView(this);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
			lp.topMargin = WeekViewAlldayFrameLayout.DAY_HEIGHT;
			int dayID = weekview.getTopFrame().getDayIndexFromX(_startDragPoint.x);
			Rect r = weekview.getTopFrame().getFrame(dayID);
			lp.leftMargin = r.left;
			lp.width = (r.right - r.left);
			this.setLayoutParams(lp);
			
			weekview.getTopFrame().getScrollView().setScrollingEnabled(false);
			weekview.allDayDragEventView = this;
		}
		
		// Start margins are read after any move into the top frame, so offsets are measured from
		// the new placement.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		_startPoint.x = lp.leftMargin;
		_startPoint.y = lp.topMargin;

		_isDragging = true;
		this.setAlpha(.5f);
		if (listener != null) {
			listener.onEventViewStartDragging(this);
		}
		// A first drag at the press point leaves the margins unchanged but reports the drag to the
		// listener at once.
		this.drag(_startDragPoint.x, _startDragPoint.y);
	}

	public Point getFramePosition() {
		return _framePosition;
	}
	
	public void drag(int x, int y) 
	{
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		// Margin is the start margin plus the finger's travel: start (10, 300), press (200, 500)
		// and finger now (220, 560) give (30, 360).
		lp.leftMargin = _startPoint.x + x - _startDragPoint.x;
		lp.topMargin = _startPoint.y + y - _startDragPoint.y;
		this.setLayoutParams(lp);
		_framePosition.x = x;
		// x is the raw screen x while y is the layout top margin, so the two axes use different
		// origins.
		_framePosition.y = lp.topMargin;
		if (listener != null) {
			_dragPoint.x = x;
			_dragPoint.y = y;
			listener.onEventViewDragging(this, _dragPoint);
		}
	}
	
	public void addStartDragPositionY(int y) {
		// Moves the origin used by drag, so the next drag call shifts the view by y beyond the
		// finger motion alone.
		_startPoint.y += y;
	}
	
	public void setCalendarEvent(ESCalendarEvent event) 
	{
		_event = event;
		this.refresh();
	}
	
	public void refresh() {
		// A null time makes _changeText take the time from the event's begin date; the event must
		// already be set.
		_changeText(null);
	}
	
	private void _changeText(String time) 
	{
		if (_txt == null) {
			this._initialize();
		}

		if (_txt != null) 
		{
			String prefix = "";
			String title = _event.title;
			String foundEmoji;
			// The emoji is stripped from the title and drawn as a bitmap in onDraw; the prefix
			// goes before the text.
			if ((foundEmoji = Emojis.getEmojiFromEvent(_event)) != null) {
				_emojiDrawable = Emojis.getEmojiDrawable(foundEmoji);
				title = Emojis.getEventTitleWithoutEmoji(_event, foundEmoji);
				prefix = Emojis.getEmojiPrefix();
			}
			
			if (weekview != null && weekview._showAsAllDay(_event)) {
				// All-day views cap the text at 28 dp tall; timed views may grow freely.
				_txt.setMaxHeight(DisplayUtils.dpToPx(28, this.getContext()));
			} else {
				_txt.setMaxHeight(Integer.MAX_VALUE);
			}

			if (_event.allDay) {
				_txt.setText(prefix + title);
			} else {
				if (time == null) {
					time = DateFormatter.getTimeFromDate(_event.getBeginDateCalendar(), false);
				}
				
				// Add line break if the event length is longer than 30 minutes.
				String mid = " ";
				if (!PreferenceHelper.getShouldShowTimeInEventViews()) {
					time = "";
					mid = "";
				} else if (_event.endTime.getTime() - _event.startTime.getTime() > 30 * 60 * 1000) {
					mid = "\n";
				}
				_txt.setText(prefix + time + mid + title);
			}
			
			// Set text color
			if (!PreferenceHelper.getWeekViewAlwaysUseBlackText() && DisplayUtils.getMonochroomColor(ColorFactory.getColorForEvent(_event)) <= 160) {
				_txt.setTextColor(Color.WHITE);
				_txt.setShadowLayer(0.5f, 0, 0.5f, Color.BLACK);
			} else {
				_txt.setTextColor(Color.BLACK);
				_txt.setShadowLayer(0.5f, 0, -1.0f, Color.WHITE);
			}

			try {
				// Layout parent may be null
				int tm = -((FrameLayout.LayoutParams)getLayoutParams()).topMargin;
				if (tm < 0) {
					tm = 0;
				}
				LayoutParams lp = (LayoutParams)_txt.getLayoutParams();
				lp.topMargin = tm;
				_txt.setLayoutParams(lp);
			} catch (Exception e) {}
		}
	}
	
	
	public void setAlpha(float alpha) 
	{
	    // From API 11 the view's own alpha is used; older systems get a zero-length animation that
	    // keeps its final state.
	    if (Build.VERSION.SDK_INT >= 11)
	    {
	    	super.setAlpha(alpha);
	    }
	    else
	    {
		    AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
		    alphaAnimation.setDuration(0);
		    alphaAnimation.setFillAfter(true);
		    this.startAnimation(alphaAnimation);
	    }
	}
	
	public ESCalendarEvent getCalendarEvent() 
	{
		return _event;
	}
	
	@SuppressLint("DrawAllocation") 
	@Override
	protected void onDraw(Canvas canvas) 
	{
	    if (_event != null)
	    {
			// Nothing is painted until an event is set.
			super.onDraw(canvas);
			Paint p = new Paint();
			p.setStyle(Paint.Style.FILL);
			
			// Main body
			int color = ColorFactory.getColorForEvent(_event);
			p.setColor(color);
			Rect rect = canvas.getClipBounds();
			RectF r = new RectF(rect);
			canvas.drawRoundRect(r, 8.0f, 8.0f, p);

			// Selection strengthens both gradients: white alpha goes from 255/2.5 = 102 to 255/1.5
			// = 170, black from 42 to 51.
			float alphaDivWhite = 2.5f;
			float alphaDivBlack = 6.0f;
			if (_selected) {
				alphaDivWhite = 1.5f;
				alphaDivBlack = 5.0f;
			}
			
			// Top white gradient
			Shader gradient = new LinearGradient(0, r.top, 0, r.bottom/4.0f, Color.argb((int)(255/alphaDivWhite), 255, 255, 255), Color.argb(0, 255, 255, 255), Shader.TileMode.CLAMP);
			p.setDither(false);
			p.setShader(gradient);
			canvas.drawRoundRect(r, 8.0f, 8.0f, p);
			
			// Black underneath
			gradient = new LinearGradient(0, r.bottom/2.0f, 0, r.bottom, Color.argb(0, 0, 0, 0), Color.argb((int)(255/alphaDivBlack), 0, 0, 0), Shader.TileMode.CLAMP);
			p.setShader(gradient);
			canvas.drawRoundRect(r, 8.0f, 8.0f, p);
			p.setShader(null);

			p.setARGB(127, 0, 0, 0);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(1);
			// The outline is inset by one pixel on the right and bottom so the stroke stays inside
			// the bounds.
			Rect outline = new Rect(0, (int)r.top, rect.right - 1, (int)(r.bottom - 1));
			canvas.drawRoundRect((new RectF(outline)), 8.0f, 8.0f, p);
			
			if (_emojiDrawable != null) {
				Bitmap bmp = ((BitmapDrawable) _emojiDrawable).getBitmap();
				int tm = 0;
				// Uses the same downward shift as the text so the emoji stays beside it; the emoji
				// fills a 12 dp square from (1, 2) dp.
				if (!weekview._showAsAllDay(this.getCalendarEvent())) {
					tm = -((FrameLayout.LayoutParams) getLayoutParams()).topMargin;
					if (tm < 0) {
						tm = 0;
					}
				}
				canvas.drawBitmap(bmp, null, new Rect(DisplayUtils.dpToPx(1, this.getContext()), DisplayUtils.dpToPx(2, this.getContext()) + tm, DisplayUtils.dpToPx(13, this.getContext()), DisplayUtils.dpToPx(14, this.getContext()) + tm), null);
			}
	    }
	}
	
	/**
	 * Destroy view - removes all references so it 
	 * can be garbage collected
	 */
	public void onDestroyView() 
	{
		// Drops references and detaches the view and its glow. Fields such as weekview, the points
		// and _event are null afterwards, so the view must not be dragged, selected or refreshed
		// again.
		this.setOnClickListener(null);
		_emojiDrawable = null;
		
		if (_glowImage != null && _glowImage.getParent() != null) {
			((ViewGroup) _glowImage.getParent()).removeView(_glowImage);
		}
		
		if (_event != null) {
			_event.onDestroy();
		}
		_event = null;
		if (_timer != null) {
			_timer.cancel();
		}
		_dragPoint = null;
		_startDragPoint = null;
		dayCalendar = null;
		weekview = null;
		_startPoint = null;
		_framePosition = null;
		_timer = null;
		_txt = null;
		listener = null;
		removeAllViews();

		if (this.getParent() != null) {
			((ViewGroup) this.getParent()).removeView(this);
		}
	}
}
