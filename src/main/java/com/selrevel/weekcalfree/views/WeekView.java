/*
 * Shows one week or one day of calendar events as a pager page. Timed events go in a main frame of
 * hour rows and all-day events go in a top frame. onCreateView works out the first shown day from
 * the pager's begin calendar and this page's position. A global layout listener then draws both
 * frames, scrolls to the current hour and starts a background fill. The fill loads each day's
 * events from the cache, groups overlapping timed events into buckets to share a column, and posts
 * the views to the UI thread. Touch, drag and popup listeners move events, hand them to
 * neighbouring pages, and create or paste new events; onDestroyView cancels the timers and drops
 * the references.
 */
package com.selrevel.weekcalfree.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.EventDetailActivity;
import com.selrevel.weekcalfree.activities.InputActivity;
import com.selrevel.weekcalfree.activities.WeekCalActivity;
import com.selrevel.weekcalfree.events.EventPopupListener;
import com.selrevel.weekcalfree.events.ListViewListener;
import com.selrevel.weekcalfree.events.WeekViewListener;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.helpers.Cache;
import com.selrevel.weekcalfree.helpers.DateFormatter;
import com.selrevel.weekcalfree.helpers.DateHelper;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.PreferenceHelper;
import com.selrevel.weekcalfree.helpers.events.EventAction;
import com.selrevel.weekcalfree.interfaces.ViewInterface;
import com.selrevel.weekcalfree.layouts.EventPopup;
import com.selrevel.weekcalfree.layouts.LockableScrollView;
import com.selrevel.weekcalfree.layouts.Popup;
import com.selrevel.weekcalfree.models.BucketModel;
import com.selrevel.weekcalfree.widgets.weekview.CurrentHourLineView;
import com.selrevel.weekcalfree.widgets.weekview.EventView;
import com.selrevel.weekcalfree.widgets.weekview.WeekViewAlldayFrameLayout;
import com.selrevel.weekcalfree.widgets.weekview.WeekViewFrameLayout;
import com.telnetro.events.UITimerEvent;
import com.telnetro.providers.calendars.ESCalendar;
import com.telnetro.providers.calendars.ESCalendarEvent;
import com.telnetro.utils.UITimer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * A fragment for one pager page. The no-argument constructor leaves _createView true, position 0
 * and type 0, which is TYPE_WEEK.
 */
@SuppressLint({ "ValidFragment", "UseValueOf" })
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WeekView extends Fragment implements ViewInterface 
{
	private Activity _activity;
	private View fragmentView;
	private Resources _res;
	
	// Groups of overlapping timed events for the day currently being filled. The list is emptied
	// at the start of each day, so a bucket index is only meaningful within one day.
	private ArrayList<BucketModel> _allBuckets;
	// Maps an event id to {column index, bucket index, flag}. A value of -1 marks a column or
	// bucket not yet assigned. The flag is 0 when makeBucket registered the event and 1 when it
	// joined an existing bucket. placeWeekEvent reads the first two entries to size and offset the
	// view.
	private HashMap<Integer, int[]> _eventsInBucket;
	private HashMap<Integer, int[]> _eventsCoordinates;
	// Maps a day index to the views drawn for that day, so _clearDataForRow can destroy one
	// column's views without touching the others.
	private HashMap<Integer, ArrayList<EventView>> _eventMap;
	private WeekViewFrameLayout mainFrame;
	private WeekViewAlldayFrameLayout topFrame;
	// Current-time line. It is created only by drawLineToday and is moved by _repositionLineToday.
	private CurrentHourLineView _divider;
	private UITimer _repositionCurrentTimeLineTimer;
	private LockableScrollView _scrollView;
	
	// TYPE_WEEK and TYPE_DAY decide whether position counts weeks or days. WEEKVIEW_DAYS_WIDTH is
	// the number of pixels kept out of the width handed to the frames for their columns.
	public static final int 
	TYPE_WEEK 	= 0,
	TYPE_DAY 	= 1,
	WEEKVIEW_DAYS_WIDTH = 50;
	
	// Pager begin date shifted by this page's position. For week pages, the fill moves a clone of
	// it to the week-start weekday.
	private Calendar _calendar;
	// Day 0 of this page. Day indexes from the frames are counted forward from it, for example
	// when a new event is created or a drop is resolved.
	private Calendar _beginCalendar;
	// Every view placed by the fill, plus views handed over from another page. It is used to
	// select, hide, re-add and destroy them, and is set to null in onDestroyView.
	private ArrayList<EventView> _eventViews;
	private EventPopup _popup;
	// Small popup shown above a new-event placeholder. It is created lazily on first use and
	// reused after that.
	private Popup _smallPopup = null;
	// Event whose popup should reopen after a reload. It is set by reloadData and reset to null
	// once the fill thread has run over all days.
	private ESCalendarEvent _refreshedEvent = null;
	
	/**
	 * Listener for the event popups.
	 */
	private EventPopupListener _eventPopupListener;
	private View.OnClickListener _onClickListener;
	private UITimer _scrollTimer = null;
	// When false, onCreateView returns the inflated layout without any data or listeners.
	private boolean _createView = true;
	// Pixels the scroll view was moved by auto-scroll during the current drag. It is added to the
	// top margin while dragging and to y when the view is dropped, then reset to 0.
	private int _dragCorrectionY = 0;
	private boolean _fromDayView = true;
	
	private LayoutInflater _inflater;
	// Calendar DAY_OF_WEEK value of the first column, for example 1 for Sunday or 2 for Monday.
	private int _weekStartsAt, _numDaysInWeek;
	// All-day view driven by onTouchEvent. When new-event placeholders exist, they take precedence
	// and this field is cleared.
	public EventView allDayDragEventView = null;
	// Told the event count and timed minutes once for each filled day, on the UI thread.
	public ListViewListener eventListener;
	private int _position;
	private int _type;
	
	/**
	 * Views of the new event that is being placed.
	 */
	private ArrayList<EventView> _newEventViews;
	// These three timers are kept in fields so that onDestroyView can cancel any that are still
	// pending.
	private UITimer _delayedClickTimer;
	private UITimer _allDaySizeTimer;
	private UITimer _newEventPopupTimer;

	public WeekView()
	{
	}
	
	// Pager constructor. _fromDayView is set to false, so onCreateView asks for the instance to be
	// retained.
	public WeekView(int position, int type, boolean create)
	{
		_createView = create;
		_position = position;
		_type = type;
		_fromDayView = false;
	}
	
	// Constructor for a page hosted by a day view. It sets _fromDayView to true, so onCreateView
	// does not call setRetainInstance.
	public WeekView(int position, int type, boolean create, boolean fromDayView)
	{
		_createView = create;
		_position = position;
		_type = type;
		_fromDayView = true;
	}

	
	@SuppressLint(
	{ "NewApi", "UseSparseArrays" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		Log.i("weekcal", "onCreateView WeekView " + (_createView ? "true" : "false"));
		Log.i("weekcal", "position: " + _position);
		
		this._inflater = inflater;

		fragmentView = inflater.inflate(R.layout.weekview, container, false);
		
		if(!_fromDayView)
		{
			setRetainInstance(true);
		}

		
		if(!_createView)
		{
			// Return the bare layout without filling it.
			return fragmentView;
		}
		
		_activity = getActivity();
		_res = _activity.getResources();
		_newEventViews	= new ArrayList<EventView>();
		_allBuckets 	= new ArrayList<BucketModel>();
		_eventsInBucket = new HashMap<Integer, int[]>();
		_eventsCoordinates = new HashMap<Integer, int[]>();
		_eventMap		= new HashMap<Integer, ArrayList<EventView>>();

		_weekStartsAt = PreferenceHelper.getWeekStatsAt();
		
		// The global day count is fixed to 7 before it is read, so week pages always get seven
		// columns.
		Globals.setDaysInWeek(7);
		
		_eventViews	= new ArrayList<EventView>();
		_calendar	= (Calendar) Globals.viewPagerBeginCalendar.clone();
		
		if(_type == TYPE_WEEK)
		{
			_numDaysInWeek = Globals.daysInWeek;
			
			// The position is a week offset from the pager begin, for example -2 shows the page
			// two weeks earlier.
			_calendar.add(Calendar.WEEK_OF_YEAR, _position);

			// Step back a week if the week start lies after the pager's begin date.
			Calendar tmpCal = (Calendar)Globals.viewPagerBeginCalendar.clone();
			// tmpCal lands on the week-start weekday inside the begin date's calendar week. If
			// that day is after the begin date, the begin date belongs to the previous app week,
			// so the page shifts back one week.
			tmpCal.set(Calendar.DAY_OF_WEEK, _weekStartsAt);
			if(tmpCal.after(Globals.viewPagerBeginCalendar)) { _calendar.add(Calendar.WEEK_OF_YEAR, -1); }
			
		}
		else
		{
			_numDaysInWeek = 1;
			
			// Day pages count days instead, for example position 3 is three days after the pager
			// begin.
			_calendar.add(Calendar.DAY_OF_MONTH, _position);
		}

		_beginCalendar = (Calendar)_calendar.clone();
		
		if(_type == TYPE_WEEK)
		{
			// Only week pages move back to the week start. A day page's begin is the shown day
			// itself.
			_beginCalendar.set(Calendar.DAY_OF_WEEK, _weekStartsAt);
		}

		LinearLayout contentLayout = (LinearLayout) fragmentView.findViewById(R.id.weekviewLayout);
		// The tag carries the position, so this page's content layout can be found by tag.
		contentLayout.setTag("contentLayout_" + _position);

		_scrollView = (LockableScrollView)fragmentView.findViewById(R.id.weekviewScrollView);
		
		// Draw topframe and layout
		topFrame = (WeekViewAlldayFrameLayout)fragmentView.findViewById(R.id.weekviewalldayframelayout);
		// Both frames keep a back-reference so their touch and layout code can call into this
		// fragment.
		topFrame.weekView = this;
		
		// Drawing the mainframe.
		mainFrame = (WeekViewFrameLayout)fragmentView.findViewById(R.id.weekviewFrameLayout);
		mainFrame.weekView = WeekView.this;
		
		// Column sizes are unknown until the first layout, so drawing and filling wait for the
		// global layout callback.
		ViewTreeObserver vto = mainFrame.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
		{ 
			@Override
			public void onGlobalLayout() 
			{
				// Skip if the view has been destroyed already
				if(mainFrame != null)
				{
					// The frames get the view width minus WEEKVIEW_DAYS_WIDTH, for example 1080 px
					// leaves 1030 px for the day columns.
					int[] screenSize = Globals.getViewSize(fragmentView.getContext());
					
					// Draw the frames once the layout has its size.
					topFrame.drawFrame(screenSize[0] - WEEKVIEW_DAYS_WIDTH, _numDaysInWeek);
					mainFrame.topFrame = topFrame;
					mainFrame.drawFrame(screenSize[0] - WEEKVIEW_DAYS_WIDTH, _numDaysInWeek);
					
					_scrollToNow();
					
					_fillData();
					
					ViewTreeObserver obs = mainFrame.getViewTreeObserver();

					// The listener removes itself, so drawing and filling happen once. The removal
					// method was renamed at API 16.
					if (Build.VERSION.SDK_INT >= 16) 
					{
						obs.removeOnGlobalLayoutListener(this);
					}
					else
					{
						obs.removeGlobalOnLayoutListener(this);
					}
				}
			}
		});
		
		// This must come after mainFrame is found, because it assigns mainFrame.listener.
		_ensureEventListeners();
		
		return fragmentView;
	}
	
	@Override
	public Calendar getBeginCalendar() 
	{
		return _beginCalendar;
	}
	
	// Posted to the view's queue so it runs after the current layout work. It draws the time line
	// if missing, then scrolls to one hour before now so the previous hour stays visible. For
	// example, at 00:20 the target is hour 0. When only daytime hours are shown, at 02:30 with the
	// day starting at 8 the target is max(8, 1) = 8.
	private void _scrollToNow()
	{
		fragmentView.post(new Runnable()
		{
			public void run()
			{
				// Draw the current hour line if it is not there yet.
				if (_divider == null) { drawLineToday();	}
				
				int h = Math.max(0, DateFactory.getCalendarInstance().get(Calendar.HOUR_OF_DAY)-1);
				if (PreferenceHelper.getOnlyShowDaytimeHours())
				{
					h = Math.max(PreferenceHelper.getDayStartsAt(), h);
				}
				
				scrollViewToHour(h);
			}
		});
	}

	// Drives a new-event placeholder or an all-day drag view from raw touch events. The first move
	// starts the drag, later moves drag it, and lifting stops it. Nothing happens when there are
	// no placeholders and allDayDragEventView is null.
	public void onTouchEvent(MotionEvent event)
	{
		if (_newEventViews.size() != 0 || allDayDragEventView != null)
		{
			EventView eventView = allDayDragEventView;
			// A new-event placeholder wins over an all-day drag view, and the all-day reference is
			// dropped.
			if (_newEventViews.size() > 0)
			{
				allDayDragEventView 	= null;
				eventView = _newEventViews.get(0);
			}

			if(event.getAction() == MotionEvent.ACTION_MOVE)
			{
				if(!eventView.isDragging())
				{
					eventView.startDrag((int)event.getRawX(), (int)event.getRawY(), true);
				}
				else
				{
					eventView.drag((int)event.getRawX(), (int)event.getRawY());

					if (_smallPopup != null)
					{
						// Don't display smallpopup while dragging, only in dragpoint
						if (eventView.getDraggedDistance() >= mainFrame.getColumnHeight() / 2)
						{
							if(_smallPopup.isShowing()) _smallPopup.dismiss();
						}
					}
				}
			}
			else 
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					boolean selected = false;
					if(eventView.isDragging())
					{
						eventView.stopDrag();
						// On drop, the popup reopens only for a new-event placeholder.
						// allDayDragEventView is null in that case because it was cleared above.
						if(_smallPopup != null && _smallPopup.isShowing() == false 
								&& allDayDragEventView == null) 
						{
							_smallPopup.show(eventView, Popup.MIN_Y);
							selected = true;
						}
					}
					
					// The view stays selected only when its popup was shown again.
					eventView.setSelected(selected);
				}
		}
	}
	
	// With the preference on, the event's own showAsAllDay answer is used; otherwise only the
	// allDay flag counts. The result decides between the top frame and the main frame throughout
	// this class.
	public boolean _showAsAllDay(ESCalendarEvent event)
	{
		if(PreferenceHelper.getWeekViewShowLongEventsAsAllDay())
		{
			return event.showAsAllDay();
		}
		return event.allDay;
	}
	
	/*
	 * Creates the listeners for the main frame, the popups and clicks on event views.
	 */
	private void _ensureEventListeners()
	{
		// Listen for main frame events.
		mainFrame.listener = new WeekViewListener()
		{
			/**
			 * 
			 * @dayIndex: the day index (0–6 for example)
			 * @hours
			 * @minutes
			 */
			@Override
			public void onCreateNewEvent(int dayIndex, int hours, int minutes)
			{
				// The hours value is a row index and -1 marks an all-day request, as sent by
				// onCreateNewAllDayEvent.
				Log.i("ui", "onCreateNewEvent: "+dayIndex+", "+hours+","+minutes);

				Calendar cal;
				try 
				{
					cal 					= (Calendar)_beginCalendar.clone();
					boolean allday 			= (hours == -1);
					
					// Rows start at the day-start hour when only daytime hours are shown, for
					// example row 2 with the day starting at 8 becomes 10:00.
					if (PreferenceHelper.getOnlyShowDaytimeHours())
					{
						hours += PreferenceHelper.getDayStartsAt();
					}
					
					int hourOfDay = 	!allday ? hours : 0;
					
					// Adding DAY_OF_WEEK moves forward that many days from day 0, for example
					// Monday plus 3 is Thursday.
					cal.add(Calendar.DAY_OF_WEEK, dayIndex);
					
					cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
					cal.set(Calendar.MINUTE, minutes);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					
					// Paste the copied event if its all-day state matches.
					if(EventAction.copiedEvent != null && 
							_showAsAllDay(EventAction.copiedEvent) == allday)
					{
						// The copied event object itself gets the new dates, and its length is
						// kept. For example, a 90-minute event pasted at 14:00 ends at 15:30.
						ESCalendarEvent event = EventAction.copiedEvent;
						long dif = event.endTime.getTime() - event.startTime.getTime();
						Calendar endCal = (Calendar)cal.clone();
						endCal.add(Calendar.SECOND, (int)(dif / 1000));
						
						event.setDates(cal, endCal);
						
						_createNewEventView(dayIndex, event, true, allday);
					}
					else
					{
						// Creates a new event and shows the small popup.
						_createNewEventView(dayIndex, cal, true, allday);
					}
				} catch (ParseException e) 
				{
					Log.e("weekcal", e.toString());
					e.printStackTrace();
				}
			}

			@Override
			public void onCreateNewAllDayEvent(int dayIndex) 
			{
				mainFrame.listener.onCreateNewEvent(dayIndex, -1, 0);
			}
			
			/**
			 * This is called when a EventView starts dragging. We scroll up the topview and bring the draggedView to the front.
			 */
			@Override
			public void onEventViewStartDragging(EventView eventView) 
			{
				// Paging and vertical scrolling are locked during a drag. onEventViewStopDragging
				// and the popup callbacks unlock them.
				getMainActivity().pager.setPagingEnabled(false);
				_scrollView.setScrollingEnabled(false);

				if (eventView != null && topFrame != null)
				{
					try {
						// The dragged view takes the width of column 0.
						Rect r = topFrame.getFrame(0);

						// Give the dragged view the width of one day column.
						FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) eventView.getLayoutParams();
						lp.width 		= (r.right - r.left);
						
						eventView.setLayoutParams(lp);
						
						if(_showAsAllDay(eventView.getCalendarEvent()))
						{
							// The all-day area scrolls back to its top so the dragged all-day view
							// stays in sight.
							topFrame.getScrollView().scrollTo(0, 0);
						}
						
						if (_eventViews != null)
						{
							if (eventView.getParent() != null) 
							{
								((ViewGroup) eventView.getParent()).bringChildToFront(eventView);
							}
							
							// Other views with the same event id, such as the other days of a
							// multi-day all-day event, are hidden during the drag. They are shown
							// again when it stops.
							if (_eventViews != null && eventView.getCalendarEvent() != null && 
									_showAsAllDay(eventView.getCalendarEvent())) 
							{
								for (EventView ev : _eventViews) 
								{
									if (ev != null && ev.getCalendarEvent() != null && 
											ev.getCalendarEvent().id == eventView.getCalendarEvent().id &&
											ev.equals(eventView) == false) 
									{
										ev.setVisibility(View.GONE);
									}
								}
							}
						}
					} catch (Exception e) 
					{
					}
				}
			}
			
			/**
			 * we position the dragged EventView
			 * 
			 * @param eventView
			 * @param touchPoint
			 */
			public void onEventViewDragging(EventView eventView, Point touchPoint)
			{
				// Each move cancels any pending auto-scroll, so scrolling only fires after the
				// finger has rested 200 ms near an edge.
				if(_scrollTimer != null)
				{
					_scrollTimer.cancel();
				}
				_scrollTimer = null;
	
				int		eventX 					= eventView.getFramePosition().x;
				int		eventY 					= eventView.getFramePosition().y;
				
				int[] pos 						= _getTimeFromPosition(eventX, eventY);
				int h							= pos[1];
				int m							= pos[2];
				double hours 					= h + ((double)m / (double)60);
				FrameLayout.LayoutParams lp 	= (FrameLayout.LayoutParams) eventView.getLayoutParams();
				lp.leftMargin 					= topFrame.getFrame(pos[0]).left;
				lp.topMargin 					= (int) (mainFrame.getColumnHeight() * hours);
				if(!_showAsAllDay(eventView.getCalendarEvent()))
					lp.topMargin 				+= _dragCorrectionY;
				else
					lp.topMargin = WeekViewAlldayFrameLayout.DAY_HEIGHT;

				eventView.setLayoutParams(lp);
				
				// The time shown on the view is shifted by the day-start hour, to match the
				// shifted rows.
				if (PreferenceHelper.getOnlyShowDaytimeHours()) h += PreferenceHelper.getDayStartsAt();
				
				eventView.setTime(h, m);

				// Scroll while the event is dragged near the top or bottom edge
				if (touchPoint.y > Globals.screenHeight - 150)
				{
					_scroll(eventView, true, true);
				}
				else 
					if (touchPoint.y < _scrollView.getTop() + 300 &&  
						!_showAsAllDay(eventView.getCalendarEvent()))
				{
					_scroll(eventView, true, false);
				}
			}
			
			@Override
			public void onEventViewStopDragging(EventView eventView) 
			{
				allDayDragEventView = null;
				
				if(_scrollTimer != null)
				{
					_scrollTimer.cancel();
				}
				_scrollTimer = null;
				
				getMainActivity().pager.setPagingEnabled(true);
				_scrollView.setScrollingEnabled(true);
				
				int x = eventView.getFramePosition().x;
				int y = eventView.getFramePosition().y;
				
				// Correct the y position, since it has been automatically scrolled.
				y += _dragCorrectionY;
				_dragCorrectionY = 0;
				
				int[] pos = _getTimeFromPosition(x,  y);
				
				ESCalendarEvent event = eventView.getCalendarEvent();
				
				Calendar newCal = _getCalendarForDay(pos[0]);
		
				// The event's own start is copied, so its seconds are kept. Only the date, hour
				// and minute are replaced by the drop target.
				Calendar cal = (Calendar)event.getBeginDateCalendar().clone();
				cal.set(Calendar.DAY_OF_MONTH, newCal.get(Calendar.DAY_OF_MONTH));
				cal.set(Calendar.MONTH, newCal.get(Calendar.MONTH));
				cal.set(Calendar.YEAR, newCal.get(Calendar.YEAR));
				
				if (PreferenceHelper.getOnlyShowDaytimeHours()) pos[1] += PreferenceHelper.getDayStartsAt();
				cal.set(Calendar.HOUR_OF_DAY, pos[1]); // hours
				cal.set(Calendar.MINUTE, pos[2]); // minutes
				
				if(_newEventViews.size() > 0)
				{
					// The duration is taken in whole minutes, for example a 10:00–11:30
					// placeholder gives 90.
					long mins = (eventView.getCalendarEvent().endTime.getTime() - eventView.getCalendarEvent().startTime.getTime()) / 60000;

					Calendar beginCal = cal;
					Calendar endCal = (Calendar)cal.clone();
					endCal.add(Calendar.MINUTE, (int)mins);

					eventView.getCalendarEvent().setDates(beginCal, endCal);
				}
				else
				{
					topFrame.getScrollView().setScrollingEnabled(true);
					EventAction.changeStartDateEvent(eventView.getCalendarEvent(), cal);
				}
				
				// Show all eventviews that are hidden.
				for(EventView ev : _eventViews)
				{
					if(ev.getCalendarEvent() != null && eventView.getCalendarEvent() != null && 
							ev.getCalendarEvent().id == eventView.getCalendarEvent().id &&
							ev.equals(eventView) == false)
					{
						
						ev.setVisibility(View.VISIBLE);
					}
				}
			}
		};
		
		_eventPopupListener = new EventPopupListener() 
		{
			/*
			 * This method unmarks the eventView and removes the view.
			 */
			public void onPopupDismissed(Popup popup)
			{
				// Unselect main eventviews
				try 
				{
					for(EventView v : _eventViews) 
					{
						v.setSelected(false);
					}
				} catch(ConcurrentModificationException e) { }
				
				// Remove the new eventview
				if(_newEventViews.size() > 0)
				{
					for(EventView eventView : _newEventViews) 
					{
						if(eventView.getParent() != null)
						{
							eventView.setSelected(false);
							
							// Not dragging, remove view
							if(!eventView.isDragging()) 
							{
								((ViewGroup) eventView.getParent()).removeView(eventView);
							}
							else
							{
								return;
							}
						}
					}
				}
				_scrollView.setScrollingEnabled(true);
				getMainActivity().pager.setPagingEnabled(true);

				// After all that, clear new Events.
				_newEventViews.clear();
			}
			
			/**
			 * Called when an event is selected and clicked, and advances to the show event activity
			 */
			public void onEventSelected(Popup popup, ESCalendarEvent event) 
			{
				_scrollView.setScrollingEnabled(true);
				getMainActivity().pager.setPagingEnabled(true);

				Intent intent = new Intent(popup.getContentView().getContext(), EventDetailActivity.class);
				// The event is handed over through Globals instead of an intent extra.
				Globals.intentCalendarEvent = event;
				startActivity(intent);
			}
			
			public void onEventEditSelected(Popup popup,
					ESCalendarEvent event, boolean editInstanceOnly) 
			{
				Log.i("weekcal", "WeekView.onEventEditSelected");
				_scrollView.setScrollingEnabled(true);
				getMainActivity().pager.setPagingEnabled(true);
			}
			
			/**
			 * called when the popup-button is clicked.
			 */
			@Override
			public void onPopupClicked(Popup popup)
			{
				_scrollView.setScrollingEnabled(true);
				getMainActivity().pager.setPagingEnabled(true);

				if(_newEventViews.size() != 0)
				{
					for(EventView eventView : _newEventViews) 
					{
						eventView.setSelected(false);
						((ViewGroup) eventView.getParent()).removeView(eventView);
					}
					
					// Open the input activity for the new event.
					Intent intent = new Intent(fragmentView.getContext(), InputActivity.class);
					long mins = 0;
					if(PreferenceHelper.getDefaultEventDurationIsAllDay())
					{
						// One day in milliseconds is taken off the end when the default duration
						// is all-day.
						mins = 86400000;
					}
					long start = _newEventViews.get(0).getCalendarEvent().startTime.getTime();
					long end = _newEventViews.get(0).getCalendarEvent().endTime.getTime() - mins;
					if(_newEventViews.get(0).getCalendarEvent().allDay)
					{
						// All-day days are UTC midnights; the editor reads local times.
						start -= TimeZone.getDefault().getOffset(start);
						end -= TimeZone.getDefault().getOffset(end);
					}
					intent.putExtra("starttime", 	start);
					intent.putExtra("endtime", 		end);
					intent.putExtra("allday", 		_newEventViews.get(0).getCalendarEvent().allDay);
					startActivity(intent);
					
					// The list is cleared before dismiss, so a dismissal callback finds no
					// placeholders left to remove.
					_newEventViews.clear();
					popup.dismiss();
				}
			}

			@Override
			public void onPopupButton2Clicked(Popup popup) 
			{
				_scrollView.setScrollingEnabled(true);
				getMainActivity().pager.setPagingEnabled(true);
				
				_placeNewEventView();
				popup.dismiss();
			}
		};
		
		_onClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Selects every view with the clicked instance id, such as the pieces of a
				// multi-day event, and deselects the rest. It then shows one reused event popup
				// for that event.
				EventView eventView = (EventView) v;
				int instanceID = eventView.getCalendarEvent().instanceID;
				try
				{
					for(EventView ev : _eventViews)
					{
						if (ev.getCalendarEvent() != null && instanceID == ev.getCalendarEvent().instanceID)
						{
							// select all views of the clicked instance
							ev.setSelected(true);
						}
						else
						{
							// set all the other events to un-selected
							if (ev.getCalendarEvent() != null) ev.setSelected(false);
						}
					}
				}
				catch (Exception e)
				{
				}
				if(_popup == null)
				{
					_popup = new EventPopup(eventView.getContext());
					_popup.setOnEventPopupListener(_eventPopupListener);
				}
				_popup.setCalendarEvent(eventView.getCalendarEvent());
				Log.d("hub", "Open: "+eventView.getCalendarEvent()+" / "+eventView.getCalendarEvent().calendar);
				_popup.show(v, Popup.MIN_Y);
			}
		};
	}
	
	public LockableScrollView getScrollView()
	{
		return _scrollView;
	}

	public void scrollViewToHour(int hour)
	{
		int heightHour 		= mainFrame.getHourPosition(hour);
		// Example: 60 px rows and hour 8 scroll to 480 px, or to 120 px when the rows start at 6.
		_scrollView.scrollTo(0, heightHour);
	}

	// Returns day 0 moved forward by the index, for example index 2 from a Monday gives Wednesday.
	private Calendar _getCalendarForDay(int index)
	{
		Calendar cal = (Calendar) _beginCalendar.clone();
		cal.add(Calendar.DAY_OF_MONTH, index);
		return cal;
	}
	
	/**
	 * After a short delay either scrolls the view by one hour while dragging, or hands the 
	 * dragged eventView over to the previous or next view.
	 * 
	 * @param eventView
	 * @param vertical
	 * @param downorright
	 */
	private void _scroll(final EventView eventView, final boolean vertical, final boolean downorright) 
	{
		if (_scrollTimer != null) {
			_scrollTimer.cancel();
		}
		final WeekView weekView = this;
		_scrollTimer = new UITimer(new UITimerEvent() 
		{
			@Override
			public void onFinished(UITimer timer) 
			{
				_scrollTimer = null;

				if ((eventView != null && eventView.listener != null) // the event is still being dragged
						&& weekView.equals(getMainActivity().getCurrentView())) // and this is the view on screen
				{
					if (!vertical) {

						// pass the draggedEventView object to the next WeekView
						if (_eventViews != null) 
						{
							Globals.draggedEventView = eventView;

							_eventViews.remove(eventView);
							if (eventView.getParent() != null) 
							{
								eventView.setSelected(false);
								((ViewGroup) eventView.getParent()).removeView(eventView);
							}

							getMainActivity().jumpTo(downorright);
						}
					} 
					else 
					{
						// scroll up or down by one hour, unless already at the top
						if (!(_scrollView.getScrollY() == 0 && downorright == false)) 
						{
							int y = mainFrame.getColumnHeight();
							if (!downorright) {
								y = -y;
							}
							_dragCorrectionY += y;
							_scrollView.scrollBy(0, y);

							// move the draggedEventView along w/ the scrolling
							eventView.listener.onEventViewDragging(eventView, new Point(0, (downorright ? Globals.screenHeight : 0)));
						}
					}
				}
			}
		}, 200);
	}

	/**
	 * get eventView that was on another weekView and re-create on this
	 */
	public void showDraggedEventView() 
	{
		EventView eventView 			= Globals.draggedEventView;
		Globals.draggedEventView 		= null;
		_eventViews.add(eventView);
		_scrollView.setScrollingEnabled(false);
		mainFrame.addView(eventView, eventView.getLayoutParams());
		
		eventView.requestFocus();
	}
	
	/**
	 * Returns the day column, hour and minutes (0 or 30) at a position in the frame.
	 * @param x
	 * @param y
	 * @return
	 */
	private int[] _getTimeFromPosition(int x, int y)
	{
		double hours 		= Math.floor((double) y / mainFrame.getColumnHeight());
		// Only the hour is clamped. The fraction is then taken from the unclamped ratio, so y =
		// 1500 gives hour 23 and a fraction of 2, which means 30 minutes.
		if(hours > 23) hours = 23;
		double hourPerc 	= ((double) y / mainFrame.getColumnHeight()) - hours;
		int minutes 		= (hourPerc >= 0.5 ? 30 : 0);

		// Determine the column index by running a for loop over the row, and loop until we hit a rectangle
		int columnIndex = 0;
		for(int i = 0; i < _numDaysInWeek; i++)
		{
			Rect frame = topFrame.getFrame(i);
			if(x >= frame.left && x < frame.right)
			{
				columnIndex = i;
				break;
			}
		}
		
		int returnInt[] = { columnIndex, (int) hours, minutes };

		return returnInt; 
	}

	/**
	 * Stores the new event and redraws the days it covers.
	 */
	private void _placeNewEventView() 
	{
		if(_newEventViews.size() != 0)
		{
			// for storing the new event
			ESCalendarEvent event = _newEventViews.get(0).getCalendarEvent().clone();
			event.calendar.addEvent(event);
			
			event.updateAlertsFromLocalArray();
			
			// clear the actual drawing of the event, and place again after storage.
			for(EventView eventView : _newEventViews) 
			{
				eventView.setSelected(false);
				((ViewGroup) eventView.getParent()).removeView(eventView);
			}

			
			Calendar cal = event.getBeginDateCalendar();
			// This is the start day's column, counted from the week start. With weeks starting
			// Monday (2), Sunday (1) gives the last column, 6.
			int dayIDStart = (cal.get(Calendar.DAY_OF_WEEK) - _weekStartsAt + 7) % 7;
			// The end weekday is mapped to a column index the same way as the start.
			int dayIDEnd = (event.getEndDateCalendar().get(Calendar.DAY_OF_WEEK) - _weekStartsAt + 7) % 7;

			// refill only the affected days
			for(int dayID = dayIDStart; dayID <= dayIDEnd; dayID++)
			{
				_clearDataForRow(dayID);
				_fillEventsForDayID(dayID);
			}
			
			// reset the _newEventViews list
			_newEventViews.clear();

			return;
		}
	}
	
	@Override
	public void reloadData(ESCalendarEvent event)
	{
		// The fill thread started below reads this to reopen the popup for this event, then sets
		// it back to null.
		_refreshedEvent = event;
		
		if (topFrame != null) topFrame.resetHeight();
		_clearData();
		_fillData();
		
		if(_popup != null) 
		{
			_popup.dismiss();
		}
	}
	
	// Destroys every drawn view before clearing the lists and maps. Any exception is only logged.
	private void _clearData() 
	{
		try 
		{
			if(_eventViews != null) 
			{
				for (EventView eventView : _eventViews)
				{
					if(eventView != null)
					{
						eventView.onDestroyView();
					}
				}
				_eventViews.clear();
			}
			
			if(_eventMap != null)
			{
				_eventMap.clear();
			}
			
			if(_eventsInBucket != null)
			{
				_eventsInBucket.clear();
			}
			
			if(_allBuckets != null)
			{
				_allBuckets.clear();
			}
		} 
		catch(Exception e) 
		{
			Log.e("weekcal", "WeekView Error: " + e.toString());
		}
	}
	
	// Destroys and forgets one day's views. Other days and the bucket data are left alone.
	private void _clearDataForRow(int dayID)
	{
		if(_eventMap != null)
		{
			Integer integer = new Integer(dayID);
			
			if(_eventMap.containsKey(integer))
			{
				for(EventView eventView : _eventMap.get(integer))
				{
					eventView.onDestroyView();
				}
				_eventMap.get(integer).clear();
				_eventMap.remove(integer);
			}
		}
	}
	
	// Fills the days in order on a background thread. Views are handed to the UI thread by
	// placeWeekEvent. _refreshedEvent is cleared only after the last day, so a matching event on
	// any day can still reopen its popup.
	private void _fillData()
	{
		new Thread()
		{
			public void run()
			{
				for(int i = 0; i < _numDaysInWeek; i++)
				{
					_fillEventsForDayID(i);
				}
				_refreshedEvent = null;
			}
		}.start();
	}
	
	// Loads the day's events between the first shown hour and the last second before endTime. For
	// example, a day of 8 to 18 asks for 08:00:00 to 17:59:59. It then builds buckets, places each
	// event and reports the totals.
	private void _fillEventsForDayID(int index)
	{
		if(_calendar != null)
		{
			Calendar beginCal = (Calendar)_calendar.clone();
			
			// Day pages use _calendar as it is, because it already is the shown day.
			if(_type == TYPE_WEEK)
			{
				beginCal.set(Calendar.DAY_OF_WEEK, _weekStartsAt);
				beginCal.add(Calendar.DAY_OF_MONTH, index);
			}

			int startTime = 0;
			int endTime = 24;
			
			if(PreferenceHelper.getOnlyShowDaytimeHours())
			{
				startTime = PreferenceHelper.getDayStartsAt();	
				endTime = PreferenceHelper.getDayEndsAt();
			}
			
			beginCal.set(Calendar.HOUR_OF_DAY, startTime); 
			beginCal.set(Calendar.MINUTE, 0);
			beginCal.set(Calendar.SECOND, 0);
			beginCal.set(Calendar.MILLISECOND, 0);

			Calendar endCal = (Calendar)beginCal.clone();
			endCal.set(Calendar.HOUR_OF_DAY, endTime-1); 
			endCal.set(Calendar.MINUTE, 59);
			endCal.set(Calendar.SECOND, 59);

			ArrayList<ESCalendarEvent> eventsPerDay = Cache.calendars.getCalendarEventsBetween(beginCal, endCal);

			Calendar calBucket 			= Calendar.getInstance();
			calBucket.add(Calendar.DAY_OF_MONTH, -1);
			
			// Buckets are rebuilt for each day, so an entry's bucket index refers to this day's
			// list.
			_allBuckets.clear();
			_eventsInBucket.clear();

			makeBucketsForDay(eventsPerDay);
			
			int total 			= 0;
			int 		finalTotal;
			int 		finalTotalMins;
			int totalMins 		= 0;

			for(ESCalendarEvent event : eventsPerDay)
			{
				if(_eventViews != null)
				{
					// Events ending exactly at the range start, for example one ending at midnight
					// of the previous day, are skipped.
					if(event.endTime.equals(beginCal.getTime()) == false)
					{
						ArrayList<ESCalendarEvent> overlappingEvents	= _countDateOverlap(event, eventsPerDay);
						EventView eventView 							= placeWeekEvent(index, event, overlappingEvents);
						
						if (eventView != null && mainFrame != null)
						{
							eventView.setOnClickListener(_onClickListener);
							eventView.listener = mainFrame.listener;
							
							_eventViews.add(eventView);
							
							Integer i = new Integer(index);
							
							if(!_eventMap.containsKey(i))
							{
								_eventMap.put(i, new ArrayList<EventView>());
							}
							
							_eventMap.get(i).add(eventView);
							
							// Reopen the popup for the event that was refreshed
							if(_refreshedEvent != null && _refreshedEvent.id == event.id && 
									((_refreshedEvent.instanceID == 0 || _refreshedEvent.instanceID == event.instanceID)))
							{
								_delayedClick(eventView);
							}
							
							// Don't count all-day events in the minutes
							if(!event.allDay)
							{
								// Minutes are added for timed events only. For example,
								// 09:00–10:30 adds 90.
								totalMins += (event.endTime.getTime() - event.startTime.getTime()) / 60000;
							}
							
							total++;
						}
						else
						{
							// A null view or a missing frame ends this day's fill early, and no
							// totals are reported for it.
							return;
						}
					}
				}
				else
				{
					return;
				}
			}
			// The runnable may only read effectively final locals, so the totals are copied into
			// locals assigned once.
			finalTotal = total;
			finalTotalMins = totalMins;
			if(eventListener != null)
			{
				((Activity) fragmentView.getContext()).runOnUiThread(new Runnable()
				{
					public void run()
					{
						eventListener.onListViewEventsLoaded(finalTotal, finalTotalMins);
					}
				});
			}
		}
	}
	
	// Each event overlapping at least one other and not yet registered either joins the last
	// bucket whose range it overlaps, or starts a new bucket with all its overlaps. Joining widens
	// the bucket's range. Columns are then assigned per bucket.
	public void makeBucketsForDay(ArrayList<ESCalendarEvent> events)
	{
		for (ESCalendarEvent event : events) 
		{
			ArrayList<ESCalendarEvent> arrOverlaps = _countDateOverlap(event, events);
			if (arrOverlaps.size() > 1) 
			{
				if(!_eventsInBucket.containsKey(event.id))
				{
					BucketModel bucket = checkBucket(event);
					
					if(bucket == null)
					{				
						makeBucket(event, arrOverlaps);
					}
					else
					{
						_eventsInBucket.put(event.id, new int[]{ -1, -1, 1});
						
						if(event.startTime.before(bucket.startTime))
						{
							bucket.startTime 	= event.startTime;
						}
						if(event.endTime.after(bucket.endTime))
						{
							bucket.endTime 		= event.endTime;
						}
						
						bucket.events.add(event);
					}
				}
			}
		}
		
		//we have buckets for the current day.
		if(_allBuckets.size() > 0)
		{
			setBucketIndexes();
		}
	}
	
	// The bucket's range runs from the earliest start to the latest end among the overlapping
	// events, which include the event itself. Each event is registered with unassigned column and
	// bucket.
	public BucketModel makeBucket(ESCalendarEvent event, ArrayList<ESCalendarEvent> overlapEvents)
	{
		Date earliest 	= event.startTime;
		Date latest 	= event.endTime;
		
		for(ESCalendarEvent esEvent : overlapEvents)
		{
			if(esEvent.startTime.before(earliest))
			{
				earliest = esEvent.startTime;
			}

			if(esEvent.endTime.after(latest))
			{
				latest = esEvent.endTime;
			}
			_eventsInBucket.put(esEvent.id, new int[]{ -1, -1, 0 });
		}
		
		BucketModel newBucket = new BucketModel(earliest, latest, overlapEvents);
		_allBuckets.add(newBucket);
		return newBucket;
	}
	
	// The loop does not stop at a match, so the last overlapping bucket in the list is returned.
	// It returns null when none overlaps.
	public BucketModel checkBucket(ESCalendarEvent event)
	{
		BucketModel bucket = null;
		
		for(BucketModel model : _allBuckets)
		{
			boolean first = event.startTime.before(model.endTime);
			boolean second = event.endTime.after(model.startTime);
			
			if(first && second)
			{
				bucket = model;
			}
		}
		
		return bucket;
	}
	
	// A bucket's index is its position in _allBuckets, which is what placeWeekEvent uses to look
	// up the column count.
	public void setBucketIndexes()
	{
		try 
		{
			int bucketIndex = 0;

			for(BucketModel model : _allBuckets)
			{
				
				setBucketIndexesForBucket(model, bucketIndex);
				bucketIndex++;
			}
		}
		catch(Exception e)
		{
			Log.i("weekcal", "setBucketIndexes.exception: " + e.toString());
		}
	}
	
	// Gives each event a column. The method counts events that start earlier, or at the same time
	// with a lower id, and subtracts those that ended before this one started. When an earlier
	// event is still running, it takes the lowest free column among those already held by earlier
	// overlapping events. Held {1} gives 0, held {0} gives 1, and held {0, 1} gives 2. The highest
	// column plus one becomes the bucket's column count.
	public void setBucketIndexesForBucket(BucketModel bucket, int bucketIndex)
	{
		try 
		{
			int numBucketColumns = 1;
			
			for(ESCalendarEvent event : bucket.events)
			{
				// Events are handled in bucket order. Later events read the columns already
				// written for earlier ones, and columns still at -1 are ignored.
				ArrayList<ESCalendarEvent> _events 	= (ArrayList<ESCalendarEvent>)bucket.events.clone();
				int[] eventInfo 					= _eventsInBucket.get(event.id);
				int index = 0;

				l1:
				for (int i=0; i< _events.size(); i++)
				{
					ESCalendarEvent compareEvent = _events.get(i);
					if(!event.equals(_events.get(i)))
					{
						if(event.startTime.after(compareEvent.startTime))
						{
							index++;

							if(!event.startTime.after(compareEvent.endTime) && 
									!event.startTime.equals(compareEvent.endTime))
							{
								// The compared event is still running when this one starts; look for a free column among the earlier overlapping events.
								ArrayList<ESCalendarEvent> overlaps = _countDateOverlap(event, _events);
								
								ArrayList<Integer> _existingIndexes = new ArrayList<Integer>();
								
								for(ESCalendarEvent overEvent : overlaps)
								{
									if(!overEvent.equals(event) && (overEvent.startTime.before(event.startTime) || overEvent.startTime.equals(event.startTime)))
									{
										int prevIndex = _eventsInBucket.get(overEvent.id)[0];
										
										if(prevIndex != -1)
										{
											_existingIndexes.add(prevIndex);
										}
									}
								}

								int j = 0;
								for(Integer integer : _existingIndexes)
								{
									if(_existingIndexes.contains(j) == false)
									{
										index = j;
										break l1;
									}
									else if(j == (_existingIndexes.size() - 1))
									{
										index = j + 1;	
										
										break l1;
									}
									
									j++;
								}
							}
							else
							{
								// The compared event ends before this one starts, so it takes no column.
								index--;
							}
						}
						else if(event.startTime.equals(compareEvent.startTime) && event.id > compareEvent.id)
						{
							// Events starting at the same time are ordered by ID
							index++;
						}
					}
				}
				
				// we must set the number of columns of this subset
				if(index + 1 > numBucketColumns)
				{
					numBucketColumns = index + 1;
				}

				eventInfo[0] = index;
				eventInfo[1] = bucketIndex;
				
				_eventsInBucket.put(event.id, eventInfo);
			}
			
			// The column count splits the day width, for example 3 columns in a 300 px day give
			// 100 px views, with column 2 starting 200 px in.
			bucket.columnCount = numBucketColumns;
		}
		catch(Exception e){}
	}
	
	// Queued on the UI thread after the runnable that adds the view. The extra 50 ms lets the view
	// be laid out before the simulated click opens its popup.
	private void _delayedClick(final EventView eventView)
	{
		((Activity) fragmentView.getContext()).runOnUiThread(new Runnable()
		{
			public void run()
			{
				_delayedClickTimer = new UITimer(new UITimerEvent()
				{
					@Override
					public void onFinished(UITimer timer)
					{
						_delayedClickTimer = null;
						_onClickListener.onClick(eventView);	
					}
				}, 50);
			}
		});
	}

	public int getType() {
		return _type;
	}

	/**
	 * This method makes the event visible via drawing. An event placed here has coordinates on the screen.
	 * 
	 * @param dayIndex
	 * @param event
	 * @param overlaps
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public EventView placeWeekEvent(int dayIndex, ESCalendarEvent event, ArrayList<ESCalendarEvent> overlaps) 
	{
		Calendar cal = (Calendar)_calendar.clone();
		
		if(_type == TYPE_WEEK)
		{
			cal.set(Calendar.DAY_OF_WEEK, _weekStartsAt);
			cal.add(Calendar.DATE, dayIndex);
		}

		Date 				startTime 				= event.startTime;
		Date 				endTime 				= event.endTime;
		
		if (!_showAsAllDay(event)) 
		{
			int minusMinutes = 0;
			SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
			String startDay = sf.format(cal.getTime());
			// For a timed event that does not start and end on this day, minusMinutes is the time
			// between the event's start and the start of this day's slice. For example, an event
			// from 22:00 the day before until 02:00 gives 120 minutes and a drawn start of 00:00.
			if (!startDay.equalsIgnoreCase(DateFactory.getDateFormattedString(event.startTime, "yyyyMMdd")) || 
					!startDay.equalsIgnoreCase(DateFactory.getDateFormattedString(event.endTime, "yyyyMMdd"))) 
			{
				Date[] returnDate = _getTimeDifferenceInMillis(startDay, event);
				minusMinutes = (int) ((startTime.getTime() - returnDate[0].getTime()) / -60000);
				startTime = returnDate[0];
			}
			
			if (topFrame == null) 
			{
				return null;
			}
			
			// Place the event in the column of its day.
			Rect r 					= topFrame.getFrame(dayIndex);
			int eventMarginLeft 	= r.left;
			int eventWidth 			= r.right - r.left;

			// Create eventView object
			EventView eventView = (EventView) _inflater.inflate(R.layout.event, mainFrame, false);
			eventView.weekview = this;
			eventView.minusMinutes = minusMinutes;
			if(minusMinutes != 0)
			{
				eventView.startTime = startTime;	
			}
			
			eventView.dayCalendar = cal; // store the current weekview day.

			// Check if placed in bucket.
			int 	index 		= 0;
			// Without a bucket entry, the view takes the full column width at column 0.
			int 	width 		= eventWidth;
			
			if(_eventsInBucket.containsKey(event.id))
			{
				try 
				{
					
					int[] eventInfo = _eventsInBucket.get(event.id);
					index = eventInfo[0];

					int bucketIndex = eventInfo[1];
					
					// The width is split evenly by the bucket's column count. Any lookup failure
					// leaves the full width.
					width = eventWidth / _allBuckets.get(bucketIndex).columnCount;
				} 
				catch(Exception e)
				{
					
				}
			}
			
			FrameLayout.LayoutParams eventParams = new FrameLayout.LayoutParams(width, 0);
			eventParams.gravity 				= Gravity.TOP;
			// The column index moves the view right by whole view widths inside the day column.
			eventParams.setMargins((index * width) + eventMarginLeft, 0, 0, 0);			
			eventView.setLayoutParams(eventParams);

			_setYEventView(eventView, startTime, endTime);
			
			// Views may only be added on the UI thread, and are filled before they are handed
			// there.
			if(fragmentView != null)
			{
				eventView.setCalendarEvent(event);
				final EventView view = eventView;
				((Activity) fragmentView.getContext()).runOnUiThread(new Runnable()
				{
					public void run()
					{					
						if (mainFrame != null)
						{
							if (view != null)
							{
								ViewGroup parent = (ViewGroup) view.getParent();
								// The view is detached from any earlier parent before being added,
								// because a view may only have one parent.
								if (parent != null) parent.removeView(view);
								mainFrame.addView(view);
							}

						}
					}
				});
			}

			return eventView;
		} 
		else 
		{
			// Here's the top-view for the EventView if allDay is caught.
			LinearLayout allDay = topFrame.getLinearLayoutForday(dayIndex);

			if(allDay == null)
			{
				return null;
			}

			final EventView allDayEvent 	= (EventView) _inflater.inflate(R.layout.event, mainFrame, false);
			allDayEvent.dayCalendar			= cal; // store the current weekview day
			allDayEvent.weekview			= this;
				
			// Add EventView to corresponding layout
			if(fragmentView != null)
			{
				((Activity) fragmentView.getContext()).runOnUiThread(new Runnable()
				{
					public void run()
					{
						allDayEvent.setCalendarEvent(event);
						
						if(allDayEvent.getParent() != null)
						{
							((ViewGroup) allDayEvent.getParent()).removeView(allDayEvent);
						}
						allDay.addView(allDayEvent);
						
						// The top frame recomputes its size 10 ms after the view is added, so the
						// new row is counted.
						_allDaySizeTimer = new UITimer(new UITimerEvent()
						{
							@Override
							public void onFinished(UITimer timer)
							{
								_allDaySizeTimer = null;
								if(topFrame != null)
								{
									topFrame.refreshSize();
								}
							}
						}, 10);
					}
				});
			}
			
			return allDayEvent;
		}
	}
	
	public WeekViewFrameLayout getMainFrame()
	{
		return mainFrame;
	}
	
	public WeekViewAlldayFrameLayout getTopFrame()
	{
		return topFrame;
	}

	// The timer calls _repositionLineToday on each cycle, and the direct call places the line at
	// once. Any earlier timer is cancelled first, so only one keeps running.
	public void drawLineToday()
	{	
		// If this is not today, don't even try to draw.
		if(_divider != null || 
				_position != 0 || 
				mainFrame == null || 
				(!DateHelper.isSameDay(Globals.viewPagerBeginCalendar, DateFactory.getCalendarInstance())))
		{
			return;
		}		 
		
		_divider = new CurrentHourLineView(_activity);
		mainFrame.addView(_divider);

		if (_repositionCurrentTimeLineTimer != null) _repositionCurrentTimeLineTimer.cancel();
		
		_repositionCurrentTimeLineTimer = new UITimer(new UITimerEvent ()
		{
			@Override
			public void onCycle(UITimer timer)
			{
				_repositionLineToday();
			}
		}, 10000, 0);
		
		_repositionLineToday();
	}
	
	// Adds a down-arrow image at the given x and at the row of the hour before now, raised to the
	// day start. For example, at 14:xx with the day starting at 8 and 60 px rows, y is 13 × 60 =
	// 780. The image is attached on the UI thread.
	private void createOutOfViewIndicator(EventView eventView, int xPos)
	{
		WeekViewFrameLayout parentLayout = (WeekViewFrameLayout)fragmentView.findViewById(R.id.weekviewFrameLayout);

		ImageView image = new ImageView(_activity);
		image.setImageDrawable(_activity.getResources().getDrawable(R.drawable.img_out_of_view_indicator_down));
		image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		image.setX(xPos);
	
		int h				= Math.max(0, DateFactory.getCalendarInstance().get(Calendar.HOUR_OF_DAY)-1);
		h = Math.max(PreferenceHelper.getDayStartsAt(), h);

		int heightHour 	= mainFrame.getColumnHeight() * h;
		
		image.setY(heightHour);
		
		Log.d("weekcal", "MainFrame Height: "+mainFrame.getHeight());
		
		// Add the indicator on the UI thread.
		_activity.runOnUiThread(new Runnable()
		{	
			@Override
			public void run()
			{
				parentLayout.addView(image);
			}
		});
	}
	
	// Re-attaches the line if it was removed from the frame, then turns minutes into pixels. For
	// example, 630 minutes with 60 px rows gives 630, and with daytime hours starting at 8, 480 is
	// taken off, leaving 150.
	private void _repositionLineToday()
	{
		if(_divider == null)
		{
			return;
		}
		
		if(_divider.getParent() == null)
		{
			mainFrame.addView(_divider);
		}
		
		int marginTop = (int)(DateFactory.getMinutesTillNow() / 60f * mainFrame.getColumnHeight());
		boolean onlyShowDaytimeHours = Globals.sharedPrefs.getBoolean("settings:dayweek:onlyshowdaytimehours", false);
		if(onlyShowDaytimeHours)
		{
			marginTop = (int)(marginTop - mainFrame.getColumnHeight() * PreferenceHelper.getDayStartsAt());
		}
		
		_divider.setY(marginTop);
	}
	
	/**
	 * Collects the events whose time overlaps with currentEvent, currentEvent included.
	 * 
	 * @param currentEvent		the current event that is going through this method
	 * @param events 			the current array of events for the specified day in the weekview
	 * @return
	 */
	private ArrayList<ESCalendarEvent> _countDateOverlap(ESCalendarEvent currentEvent, ArrayList<ESCalendarEvent> events)
	{
		ArrayList<ESCalendarEvent> overlapping = new ArrayList<ESCalendarEvent>();
		overlapping.add(currentEvent);

		if (!_showAsAllDay(currentEvent))
		{
			Date startTime = currentEvent.startTime;
			Date endTime = currentEvent.endTime;
			
			for (ESCalendarEvent event : events)
			{
				if (!_showAsAllDay(event))
				{
					if(currentEvent.equals(event) == false && event.endTime != null)
					{
						// The two events overlap if each starts before the other ends.
						boolean first  	= startTime.before(event.endTime);
						boolean second 	= endTime.after(event.startTime);
	
						if (first && second)
						{
							overlapping.add(event);
						}
					}
				}
			}
		}
		return overlapping;
	}
	
	/**
	 * This methods returns the eventInfo for the current event, calculated from the array.
	 * 
	 * returns int[]. int[0] is the index to be placed on the screen, int[1] is always 0.
	 * 
	 * @param currentEvent		the current event that is going through this method
	 * @param allEvents 		the current array of events for the specified day in the weekview
	 * @return
	 */
	public int[] _getEventIndex(ESCalendarEvent currentEvent, ArrayList<ESCalendarEvent> allEvents)
	{
		int index = 0, newWidth = 0;
		
		if (!_showAsAllDay(currentEvent)) 
		{
			for (int i=0; i< allEvents.size(); i++) 
			{
				if(currentEvent.equals(allEvents.get(i)) == false)
				{
					if(currentEvent.startTime.after(allEvents.get(i).startTime)) 
					{
						index++;
					}
					else if(currentEvent.startTime.equals(allEvents.get(i).startTime) && currentEvent.id > allEvents.get(i).id) 
					{
						index++;
					}
				}
			}
		}
		int[] returnInt = { index, newWidth };
		return returnInt; 
	}
	
	/**
	 * Returns the part of the event that falls on the given day as start and end date.
	 * 
	 * @param dayString
	 * @param event
	 * @return
	 */
	private Date[] _getTimeDifferenceInMillis(String dayString, ESCalendarEvent event) 
	{
		Date[] returnTime = new Date[2];
		try 
		{
			DateFormatter df = new DateFormatter("yyyyMMdd HH:mm:ss");
			df.setTimeZone(event.timeZone);
			long startMillis = 0, endMillis = 0;
			if(dayString.equalsIgnoreCase(DateFactory.getDateFormattedString(event.startTime, "yyyyMMdd")))
			{
				startMillis = event.startTime.getTime();
				endMillis = df.parse(DateFactory.getDateFormattedString(event.startTime, "yyyyMMdd") + " 23:59:59").getTime();
			}
			else if(dayString.equalsIgnoreCase(DateFactory.getDateFormattedString(event.endTime, "yyyyMMdd")))
			{
				startMillis = df.parse(DateFactory.getDateFormattedString(event.endTime, "yyyyMMdd") + " 00:00:00").getTime();
				endMillis = event.endTime.getTime();
			}
			else
			{
				Date day = df.parse(dayString + " 00:00:00");
				if(event.startTime.before(day) && event.endTime.after(day))
				{
					startMillis = day.getTime();
					endMillis = df.parse(dayString + " 23:59:59").getTime();	
				}
			}

			returnTime[0] = new Date(startMillis);
			returnTime[1] = new Date(endMillis);
		} 
		catch(ParseException e) 
		{
			Log.e("weekcal", "ParseException: " + e.toString());
		}
		return returnTime;
	}
	
	/**
	 * Method to create a simple new event, rather than a custom event. The default calendar is assigned to the event.
	 * 
	 * @param dayID
	 * @param cal
	 * @param showPopup
	 * @throws ParseException
	 */
	private ESCalendarEvent _createNewEventView(int dayID, Calendar cal, boolean showPopup, boolean allday) throws ParseException
	{
		ESCalendar calendar = Cache.calendars.getCalendarWithId(PreferenceHelper.getDefaultCalendarID());
		if(calendar == null)
		{
			// If no default calendar is set, use another calendar
			calendar = (ESCalendar) Cache.getCalendars().get(0);
		}
		
		ESCalendarEvent newEvent = new ESCalendarEvent(calendar);
		newEvent.allDay = allday;
		newEvent.startTime = cal.getTime();
		Calendar cal1 = (Calendar)cal.clone();
		
		cal1.add(Calendar.MINUTE, PreferenceHelper.getDefaultEventDuration());
		newEvent.endTime = cal1.getTime();
		newEvent.title = _res.getString(R.string.new_event);
		newEvent.calendar = calendar;
		
		int color = PreferenceHelper.getDefaultColor();
		if(color != ESCalendarEvent.NO_COLOR)
		{
			newEvent.setColor(color);
		}
		
		return _createNewEventView(dayID, newEvent, showPopup, allday);
	}

	/**
	 * Redraws the neighbouring views and re-adds event views that lost their parent.
	 */
	public void repositionEventViews()
	{
		if (getMainActivity().getCurrentView().equals(this))
	    {
			ViewInterface v = getMainActivity().getPreviousView();
			if (v != null &&
					v.getClass().equals(this.getClass()))
			{
				((WeekView)v).mainFrame.redrawFrame();
				((WeekView)v).repositionEventViews();
			}
		    v = getMainActivity().getNextView();
			if (v != null &&
					v.getClass().equals(this.getClass()))
		    {
				((WeekView)v).mainFrame.redrawFrame();
				((WeekView)v).repositionEventViews();
		    }
	    }
		else if (getMainActivity().getCurrentView() instanceof DayView &&
				((DayView) getMainActivity().getCurrentView()).getWeekView().equals(this))
		{
			if (getMainActivity().getPreviousView() != null && 
					((DayView)getMainActivity().getPreviousView()).getWeekView() != null)
			{
				((DayView)getMainActivity().getPreviousView()).getWeekView().mainFrame.redrawFrame();
				((DayView)getMainActivity().getPreviousView()).getWeekView().repositionEventViews();
			}

			if (getMainActivity().getNextView() != null && 
					((DayView)getMainActivity().getNextView()).getWeekView() != null)
			{
				((DayView)getMainActivity().getNextView()).getWeekView().mainFrame.redrawFrame();
				((DayView)getMainActivity().getNextView()).getWeekView().repositionEventViews();
			}

		}
		
		_repositionLineToday();
		
		try
		{
			for(EventView eventView : _eventViews)
			{
				if(eventView.getParent() == null)
				{
					mainFrame.addView(eventView);
					
					_setYEventView(eventView);
					eventView.refresh();
				}
			}
		} 
		catch(Exception e)
		{
		}
	}
	
	public WeekCalActivity getMainActivity()
	{
		return Globals.mainActivity;
	}

	
	private void _setYEventView(EventView eventView)
	{
		_setYEventView(eventView, null, null);
	}
	
	// Computes the top margin and height from the times. Null arguments fall back to the event's
	// own times, and a view's own startTime takes precedence. For example, 09:30–11:00 with 60 px
	// rows gives a margin of the hour-9 position plus 30 and a height of 91.
	private void _setYEventView(EventView eventView, Date startTime, Date endTime)
	{
		if(mainFrame == null || eventView == null)
		{
			return;
		}
		
		if(startTime == null)
		{
			if(eventView.getCalendarEvent() == null) 
			{
				return;
			}
			startTime = eventView.getCalendarEvent().startTime;
		}
		
		if(endTime == null)
		{
			if(eventView.getCalendarEvent() == null) 
			{
				return;
			}
			endTime = eventView.getCalendarEvent().endTime;
		}
		
		if(eventView.startTime != null) startTime = eventView.startTime;

		// For a continuation slice, the extra minutes move the start back. With 120 minutes from
		// 00:00, startHour is -2 and the height covers 240 minutes.
		int startHour 					= (int) (DateFactory.getHoursFromDate(startTime) - Math.floor(eventView.minusMinutes / 60));

		int startMinutes 				= DateFactory.getMinutesFromDate(startTime) - (eventView.minusMinutes % 60);
		
		long differenceMillis = endTime.getTime() - startTime.getTime();
		// duration in minutes
		int minuteDiff = DateFactory.fromMillisecondsToMinutes(differenceMillis);
		
		double minuteHeight 			= ((double) mainFrame.getColumnHeight() / (double) 60);
		double startHeight 				= minuteHeight * startMinutes;
		double eventHeight 				= minuteHeight * (eventView.minusMinutes + minuteDiff);
		int eventMarginTop = mainFrame.getHourPosition(startHour);
		
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) eventView.getLayoutParams();
		lp.topMargin = (int) (eventMarginTop + startHeight);
		// One extra pixel of height
		lp.height = (int) (eventHeight + 1);

		eventView.setLayoutParams(lp);		
	}

	/**
	 * Places the view(s) for a new event and optionally shows the small popup.
	 * 
	 * @param dayID					the dayIndex often based on a Calendar
	 * @param calendarEvent			the created calendar event
	 * @param showPopup				whether to display the small popup
	 * @return						the calendar event
	 * @throws ParseException
	 */
	private ESCalendarEvent _createNewEventView(int dayID, ESCalendarEvent calendarEvent, boolean showPopup, boolean allday) throws ParseException 
	{
		// The number of days the new event is shown on.
		int 			occurrences 	= 1;

		// If we are in allDay mode, we must display multiple eventViews, and thus must multiply by the duration
		if (PreferenceHelper.getDefaultEventDurationIsAllDay()) 
		{
			calendarEvent.allDay = true;
			calendarEvent.setDates(calendarEvent.getBeginDateCalendar(), calendarEvent.getEndDateCalendar());
			occurrences = Math.max(1, (int) Math.ceil(PreferenceHelper.getDefaultEventDuration() / 1440.0));
		}

		// Make sure to clear the previous array, since we have a new view now.
		_newEventViews.clear();
		
		ArrayList<ESCalendarEvent> events = new ArrayList<ESCalendarEvent>();
		events.add(calendarEvent);
		
		for(int i = 0; i < occurrences; i++)
		{
			// do not place views beyond the last day of the week
			if(dayID + i < _numDaysInWeek)
			{

				// When called on the UI thread, runOnUiThread inside placeWeekEvent runs at once,
				// so the view already has a parent when the all-day branch below detaches it.
				EventView eventView = placeWeekEvent(dayID + i, calendarEvent, events);
	
				// The placeholder is half transparent and gets the frame's drag listener, so it
				// can be moved like a stored event.
				eventView.setAlpha(0.5f);
				eventView.listener = mainFrame.listener;
	
				// Add current event to the array.
				_newEventViews.add(eventView);
	
				// An all-day placeholder is moved out of the day's layout into the top frame.
				// There it is placed freely at DAY_HEIGHT, with the width of its column.
				if(allday)
				{
					
					((ViewGroup)eventView.getParent()).removeView(eventView);
					
					FrameLayout.LayoutParams lp;
					
					// At API 11 and below new layout params are built; otherwise the params
					// assigned by addView are reused.
					if(Build.VERSION.SDK_INT <= 11)
					{
						lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT);
						topFrame.addView(eventView);
					}
					else
					{
						topFrame.addView(eventView);
						lp = (FrameLayout.LayoutParams)eventView.getLayoutParams();
					}
					
					lp.topMargin = WeekViewAlldayFrameLayout.DAY_HEIGHT;
					
					Rect r = topFrame.getFrame(dayID + i);
					lp.leftMargin = r.left;
					lp.width = (r.right - r.left);
					
					
					eventView.setLayoutParams(lp);
				}
			}
		}

		// The popup opens 10 ms later, with scrolling and paging locked until a popup callback
		// unlocks them. Button 2 offers paste only when a copied event exists and has the same
		// all-day state.
		if (showPopup) 
		{
			_newEventPopupTimer = new UITimer(new UITimerEvent() 
			{
				@Override
				public void onFinished(UITimer timer) 
				{
					_newEventPopupTimer 	= null;
					_scrollView.setScrollingEnabled(false);
					getMainActivity().pager.setPagingEnabled(false);
					
					if (_newEventViews == null || _newEventViews.size() == 0)
					{
						return;
					}
					
					if(_smallPopup == null) 
					{
						_smallPopup = new Popup(_newEventViews.get(0).getContext());
						_smallPopup.arrowDirection = Popup.POPUP_ARROW_DIRECTION_DOWN;
						_smallPopup.setOnEventPopupListener(_eventPopupListener);
					}

					_smallPopup.setText(_res.getString(R.string.new_));
					_smallPopup.setTextButton2(null);
					
					// Offer to paste a copied event of the same kind
					if(EventAction.copiedEvent != null && _showAsAllDay(EventAction.copiedEvent) == allday)
					{
						_smallPopup.setTextButton2(_res.getString(R.string.paste));
					}
					
					_smallPopup.show(_newEventViews.get(0), Popup.MIN_Y);
				}
			}, 10);
		}
		
		return calendarEvent;
	}

	/**
	 * Releases the views, listeners and timers.
	 * 
	 */
	@Override
	public void onDestroyView()
	{
		Log.w("ui", "WeekView("+_position+"): onDestroyView()");
		
		if (_eventViews != null)
		{
			try
			{
				for(EventView v : _eventViews)
				{
					v.onDestroyView();
				}
			} 
			catch(ConcurrentModificationException e) {}
			_eventViews.clear();
			_eventViews = null;
		}
		
		if(_popup != null) 
		{
			_popup.setOnEventPopupListener(null);
			_popup = null;
		}
		
		if(_smallPopup != null) 
		{
			_smallPopup.setOnEventPopupListener(null);
			_smallPopup = null;
		}
		
		_eventPopupListener = null;

		if(_eventMap != null)
		{
			_eventMap.clear();
			_eventMap = null;
		}
		
		if(_delayedClickTimer != null)
		{
			_delayedClickTimer.cancel();
			_delayedClickTimer = null;
		}
		
		if(_allDaySizeTimer != null)
		{
			_allDaySizeTimer.cancel();
			_allDaySizeTimer = null;
		}
		
		if(_newEventPopupTimer != null)
		{
			_newEventPopupTimer.cancel();
			_newEventPopupTimer = null;
		}

		if(_repositionCurrentTimeLineTimer != null)
		{
			_repositionCurrentTimeLineTimer.cancel();
			_repositionCurrentTimeLineTimer = null;
		}
		
		_refreshedEvent = null;
		_onClickListener = null;
		
		if (_newEventViews != null)
		{
			_newEventViews.clear();
			_newEventViews = null;
		}
		
		fragmentView = null;
		_activity = null;
		_inflater = null;
		_res = null;
		_calendar = null;

		if(mainFrame != null)
		{
			mainFrame.onDestroyView();
			mainFrame = null;
		}
		_divider = null;

		if(topFrame != null)
		{
			topFrame.onDestroyView();
			topFrame = null;
		}
		
		_scrollView = null;
		_beginCalendar = null;

		super.onDestroyView();
	}
}
