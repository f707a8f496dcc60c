/*
 * Draws one month page of a pager as a grid of day cells and fills those cells with that month's
 * events. onCreateView builds the grid and its popups. On the first layout pass, _fillData starts
 * a background thread that reads events from Cache.calendars, puts plain events straight into
 * per-day lists and collects spanning events into per-week lists. doBucketPreparations and the
 * sorting loop in _fillData group a week's overlapping spanning events into BucketModel buckets
 * and give each a row slot, written into the same per-day lists; placeEventsForMonth then turns
 * those lists into views and posts each addView to the UI thread. reloadData and onDestroyView go
 * through _clearData, and the _filling and _reloadPending flags keep a reload from clearing shared
 * state while a fill thread runs.
 */
package com.selrevel.weekcalfree.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.EventDetailActivity;
import com.selrevel.weekcalfree.activities.InputActivity;
import com.selrevel.weekcalfree.events.CalendarViewListener;
import com.selrevel.weekcalfree.events.EventPopupListener;
import com.selrevel.weekcalfree.events.MonthViewListener;
import com.selrevel.weekcalfree.factories.ColorFactory;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.freemium.FreemiumOverlay;
import com.selrevel.weekcalfree.helpers.Cache;
import com.selrevel.weekcalfree.helpers.DateFormatter;
import com.selrevel.weekcalfree.helpers.Emojis;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.PreferenceHelper;
import com.selrevel.weekcalfree.interfaces.ViewInterface;
import com.selrevel.weekcalfree.layouts.EventPopup;
import com.selrevel.weekcalfree.layouts.LockableScrollView;
import com.selrevel.weekcalfree.layouts.Popup;
import com.selrevel.weekcalfree.models.BucketModel;
import com.selrevel.weekcalfree.widgets.monthview.MiniMonthEventView;
import com.selrevel.weekcalfree.widgets.monthview.MiniMonthViewFrameLayout;
import com.telnetro.events.UITimerEvent;
import com.telnetro.providers.calendars.ESCalendarEvent;
import com.telnetro.utils.DisplayUtils;
import com.telnetro.utils.UITimer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ValidFragment is suppressed because of the two-argument constructor; a fragment rebuilt by the
 * framework goes through the no-argument one and so keeps the defaults, _createView true and
 * _position 0.
 */
@SuppressLint({ "ValidFragment", "UseSparseArrays", "UseValueOf" })
public class MiniMonthView extends Fragment implements ViewInterface {
	private Activity _activity;
	// The page's month: the pager's begin calendar moved by _position months, with the time of day
	// as copied; every month comparison and week window below is computed from it.
	private Calendar _calendar;
	private View fragmentView;
	private LayoutInflater _inflater;
	private MiniMonthViewFrameLayout monthFrameLayout;
	// Spanning event views made by placeEventsForMonth, kept so _clearData can call onDestroyView
	// on each.
	private ArrayList<MiniMonthEventView> _eventViewsPerDay;
	// Single-day event text views made by placeEventsForMonth, kept so _clearData can drop them.
	private ArrayList<TextView> _eventTextsPerDay;
	// Day of month to the events shown in that cell, top to bottom; a spanning event sits at the
	// same list position on every day it covers, padded with empty events where needed. Written on
	// the fill thread, cleared on the UI thread.
	private ConcurrentHashMap<Integer, ArrayList<ESCalendarEvent>> _eventsHash;
	// Groups of overlapping spanning events per week row, rebuilt on every fill.
	private ArrayList<BucketModel> _allBuckets;
	// Searched by onTouchEvent to swap an event with id 0 for the entry with the same instanceID.
	private ArrayList<ESCalendarEvent> _originalEvents;
	// Week row index to the spanning events that touch that week, before they are split into
	// buckets or placed directly.
	private ConcurrentHashMap<Integer, ArrayList<ESCalendarEvent>> _bucketEventsHash;
	// When false, onCreateView returns the bare layout and sets no other field.
	private boolean _createView = true;
	// New-event popup, created on first use and reused after that.
	private Popup _smallPopup = null;
	// Event whose start day getDayPositionFromInstance reports; reloadData sets it only for a
	// non-null event.
	private ESCalendarEvent _eventReload = null;
	private EventPopup _popup;
	private EventPopupListener _eventPopupListener;
	// Day of month picked in onCreateNewEvent, read when the small popup is clicked.
	private int _newEventDay;

	private Resources _res;

	// Offset in months from Globals.viewPagerBeginCalendar.
	private int _position;
	// New-event timer still waiting; it is nulled when it fires, so onDestroyView only cancels one
	// that is pending.
	private UITimer _newEventPopupTimer;
	public MiniMonthEventView touchedEventView = null;
	public boolean _showListView = false;

	/** A fill thread runs; a reload asked for meanwhile waits for its end. */
	private boolean _filling, _reloadPending;

	// Returns the page's calendar itself, not a copy, so a caller that changes it moves this
	// page's month; it stays null until onCreateView runs with content.
	@Override
	public Calendar getBeginCalendar() {
		return this._calendar;
	}

	public MiniMonthView() {

	}

	// position picks the month relative to the pager's begin calendar; isCreateView false gives an
	// empty page.
	public MiniMonthView(int position, boolean isCreateView) {
		_createView = isCreateView;
		_position = position;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		fragmentView = inflater.inflate(R.layout.minimonthview,
				container, false);
		
		
		// Keeps this fragment instance across configuration changes instead of rebuilding it.
		setRetainInstance(true);

		
		// Pages made with isCreateView false stop here, so all their data fields stay null;
		// _clearData checks for that.
		if(!_createView){
			return fragmentView; 
		}

		_activity = this.getActivity();
		_res = getResources();
		_inflater = inflater;
		
		Globals.orientation = getResources().getConfiguration().orientation;
		
		_eventViewsPerDay = new ArrayList<MiniMonthEventView>();
		_eventTextsPerDay = new ArrayList<TextView>();
		_eventsHash = new ConcurrentHashMap<Integer, ArrayList<ESCalendarEvent>>();
		_allBuckets = new ArrayList<BucketModel>();
		_originalEvents = new ArrayList<ESCalendarEvent>();
		_bucketEventsHash = new ConcurrentHashMap<Integer, ArrayList<ESCalendarEvent>>();
		// Example: a pager begin month of March with _position 2 gives a May page; cloning leaves
		// the shared global untouched.
		_calendar = (Calendar) Globals.viewPagerBeginCalendar.clone();
		_calendar.add(Calendar.MONTH, _position);
		

		monthFrameLayout = (MiniMonthViewFrameLayout) fragmentView.findViewById(R.id.monthFrameLayout);
		// The grid gets its own copy, so later changes to _calendar don't move it.
		monthFrameLayout.setCalendar((Calendar)_calendar.clone());
		monthFrameLayout.eventListener = new CalendarViewListener() {
			@Override
			public void onCalendarViewDaySelected(Calendar calendar) {
				_changeDateByCalendarView(calendar);
			}
		};
		monthFrameLayout.draw();
		
		// now that we know the height of each cell, 
		// everything is ready to start creating data for the month		
		monthFrameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			// A global layout callback fires on every layout pass; the counter limits _fillData to
			// the first one, and the listener is never removed here.
			int numTimes = 0;
		  @Override 
		  public void onGlobalLayout() {
			if(numTimes == 0){			   
		        _fillData(); 
			}
			numTimes++;
		  }
		});

		monthFrameLayout.listener = new MonthViewListener() {
			
			@Override
			public void onCreateNewEvent(final int dayNumber, final int index) {
				// The popup opens only when UITimer reports onFinished; the timer is kept in a
				// field so onDestroyView can cancel it.
				_newEventPopupTimer = new UITimer(new UITimerEvent() {
					
					@Override
					public void onFinished(UITimer timer) {
						_newEventPopupTimer=null;
						if(_smallPopup==null){
							_smallPopup = new Popup(_activity);
							_smallPopup.arrowDirection = Popup.POPUP_ARROW_DIRECTION_DOWN;
							_smallPopup.setOnEventPopupListener(_eventPopupListener);
							_smallPopup.setText(_res.getString(R.string.new_));
						}
						// Paging stays off while the popup is up; onPopupDismissed and
						// onPopupClicked both turn it back on.
						Globals.mainActivity.pager.setPagingEnabled(false);
						_newEventDay = dayNumber;
						// The day's label is found by a tag built from the cell index passed in,
						// and it anchors the popup.
						TextView txt = (TextView) monthFrameLayout.findViewWithTag("txt_" + index);
						_smallPopup.show(txt, 50);
					}
				}, 10);
				
			}
		};

		_eventPopupListener = new EventPopupListener() {
			
			@Override
			public void onPopupDismissed(Popup popup) {
				Globals.mainActivity.pager.setPagingEnabled(true);
			}
			
			@Override
			public void onPopupClicked(Popup popup) {
				Globals.mainActivity.pager.setPagingEnabled(true);
				// The start is this page's month with the picked day and _calendar's time of day;
				// the end adds the default duration, which is given in minutes. Example: 60
				// minutes adds 3,600,000 ms.
				Intent intent = new Intent(fragmentView.getContext(), InputActivity.class);
				Calendar cal = (Calendar) _calendar.clone();
				cal.set(Calendar.DAY_OF_MONTH, _newEventDay);
				intent.putExtra("starttime", cal.getTimeInMillis());
				long mins = PreferenceHelper.getDefaultEventDuration() * 1000 * 60;
				intent.putExtra("endtime", cal.getTimeInMillis() + mins);
				MiniMonthView.this.startActivity(intent);
				popup.dismiss();
			}
			
			@Override
			public void onEventSelected(Popup popup, ESCalendarEvent event) {
				Intent intent = new Intent(popup.getContentView().getContext(), EventDetailActivity.class);
				// The event is handed over through a shared global instead of an Intent extra.
				Globals.intentCalendarEvent = event;
				startActivity(intent);
			}
		};


		// When Globals.Freemium is set, a full-size overlay covers the page; being focusable and
		// clickable it takes the touches, and paging is turned off.
		if(Globals.Freemium){
			FrameLayout containerView = (FrameLayout) fragmentView.findViewById(R.id.miniMonthViewContainer);
			FreemiumOverlay overlayView =  (FreemiumOverlay) inflater.inflate(R.layout.freemium_download_weekcal_overlay, null, false);
			containerView.addView(overlayView, new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			overlayView.setFocusable(true);
			overlayView.setClickable(true);

			Globals.mainActivity.pager.setPagingEnabled(false);
		}
		
		return fragmentView;
	}


	@Override
	public void reloadData(ESCalendarEvent event){
		// A null event keeps the previous _eventReload.
		if(event!=null){
			_eventReload = event;
		}
		// A running fill would have its lists cleared under it, so the reload waits for its end.
		if (_filling) {
			_reloadPending = true;
			return;
		}
		
		// Views, lists and maps are emptied before the fill thread refills them, so nothing from
		// the last fill is drawn twice.
		_clearData();

		_fillData();
	}


	// Removes every event view and empties the per-day lists and maps so a fill can start over;
	// the outer null check covers pages made with isCreateView false, whose lists were never
	// created.
	private void _clearData(){
		
		if(_eventViewsPerDay != null){
			if(_eventViewsPerDay.size() > 0) {
				// Views are torn down from a copy, since removing from _eventViewsPerDay while
				// iterating over it would throw ConcurrentModificationException.
				ArrayList<MiniMonthEventView> _toBeDeleted = new ArrayList<MiniMonthEventView>();
				for(MiniMonthEventView eventView : _eventViewsPerDay) {
					_toBeDeleted.add(eventView);
				}
				if(_toBeDeleted.size()>0){
					for(MiniMonthEventView deleteEventView : _toBeDeleted) {
						deleteEventView.onDestroyView();
						_eventViewsPerDay.remove(deleteEventView);
					}
				}
			} 

			// Each row's scroll view holds one FrameLayout with all event views of that row;
			// emptying it removes both spanning bars and single texts.
			for(LockableScrollView scrollV : monthFrameLayout.allScrollViews.values()) {
				if(scrollV.getChildCount()>=1){
					FrameLayout layout = (FrameLayout) scrollV.getChildAt(0);
					layout.removeAllViews();
				}
			}
			_eventViewsPerDay.clear();
			_eventTextsPerDay.clear();
			_eventsHash.clear();
			_bucketEventsHash.clear();
		}
	}
	
	// Sets _filling on the calling thread, then does all reading, grouping and view building on a
	// new thread; only the addView calls and the final flag reset run on the UI thread. It is
	// started by the first layout pass and by reloadData.
	private void _fillData(){

		_filling = true;
		new Thread(){
			@Override
			public void run(){
				// multi-day events are collected in weekly buckets,
				// all other events go straight into the per-day lists

				DateFormatter df = new DateFormatter("MMMM");

				// create 2 new calendars for
				// - the beginning of the month
				// - the beginning of the next month
				Calendar beginCal = (Calendar) _calendar.clone();
				beginCal.set(Calendar.DATE, 1);
				beginCal.set(Calendar.HOUR_OF_DAY, 0);
				beginCal.set(Calendar.MINUTE, 0);
				beginCal.set(Calendar.SECOND, 0);

				Calendar endCal = (Calendar) _calendar.clone();
				// Day maximum + 1 rolls over to day 1 of the next month through the lenient
				// calendar; for example, 30 + 1 in a 30-day month.
				endCal.set(Calendar.DATE, (endCal.getActualMaximum(Calendar.DATE) + 1));
				endCal.set(Calendar.HOUR_OF_DAY, 0);
				endCal.set(Calendar.MINUTE, 0);
				endCal.set(Calendar.SECOND, 0);

				ArrayList<ESCalendarEvent> events = Cache.calendars.getCalendarEventsBetweenWithPrevMonth(beginCal, endCal);

				// Buckets from the previous run are dropped here; _clearData does not touch
				// _allBuckets.
				_allBuckets.clear();

				int countIndex = 0;
				for(int i=0; i<events.size(); i++){
					ESCalendarEvent event = events.get(i);
					Calendar _beginCal = getCalendarStartForEvent(event);
					getCalendarEndForEvent(event);

					
					// Events that start in an earlier month are kept only if
					// isDurationLongerThen24Hours holds; every event starting in this month is
					// kept.
					if(!isPreviousMonth(_beginCal) || event.isDurationLongerThen24Hours()){
						// dayNumber is used only for events that go straight into a day list,
						// appended at its end with index -1.
						Integer dayNumber = new Integer(_beginCal.get(Calendar.DAY_OF_MONTH));
						if(event.showAsAllDay()){
							// the all-day event needs to span over 1-n weeks
							int weekIndex = getWeekStartIndexThisMonth(event);

							// put the event in the bucket of every week it spans
							for(int j=0; j<getWeekCountInThisMonth(event); j++){
								// Example: an event whose clamped start lies in row 2 and whose
								// getWeekCountInThisMonth is 2 is added to weeks 2 and 3.
								addToBucketHash(event, weekIndex+j);
							}								
						} else {
							// A timed event whose end falls on a later day of the month is laid
							// out like an all-day bar across the weeks it touches.
							if( isEventShorterThan24AndMultipleDay(event)){
								int weekIndex = getWeekStartIndexThisMonth(event);

								// place this in buckets
								for(int j=0; j<getWeekCountInThisMonth(event); j++){
									addToBucketHash(event, weekIndex+j);
								}
							} else {
								addToEventHash(event, dayNumber, -1);
							}
						}
						countIndex = i;
					}
				}
				// doBucketPreparations places spanning events that overlap nothing in their week
				// at row 0, and groups the rest into _allBuckets for the loop below.
				if(countIndex == events.size()-1){
					// all preparations done							
					doBucketPreparations();
				}

				// Each bucket's events get a row slot so that overlapping bars of the same week
				// stack in separate rows.
				for(BucketModel bucket: _allBuckets){
					
					ArrayList<Integer> _bucketIndexes = new ArrayList<Integer>();
					
					Log.i("weekcal", "---------------------------- " + df.format(_calendar.getTime()) + " bucket: start" + bucket.startDay + ", end: " + bucket.endDay + ", weekIndex: " + bucket.weekIndex);
					
					// longest events of this week first
					final int bucketWeekIndex = bucket.weekIndex;
					if(bucket.events.size()>0){
						// Sorted by days covered within this week, longest first, so the longest
						// bar starts at the lowest candidate row.
						Collections.sort(bucket.events, new Comparator<ESCalendarEvent> () {
							
							@Override
							public int compare(ESCalendarEvent event1, ESCalendarEvent event2) {
								int e1 = getDurationInDaysForWeek(event1, bucketWeekIndex)[0];
								int e2 = getDurationInDaysForWeek(event2, bucketWeekIndex)[0];
								return e2 - e1;
							}				
						});
					}
					
					
					// index is the event's place in the sorted order and its first candidate row;
					// _bucketIndexes collects the rows already handed out in this bucket.
					int index = 0;
					_bucketIndexes.clear();
					for(ESCalendarEvent orgEvent: bucket.events){
						
						if(bucket.weekIndex == 4){
							Log.i("weekcal", "inBucket<24ButMultiple: " + orgEvent.title + ", for weekindex: " + bucket.weekIndex);
						}
						
						// get the duration for the original event for this week
						int[] orDurationAndStart = getDurationInDaysForWeek(orgEvent, bucket.weekIndex);
						
						// CHECK OVERLAP -----------
						Calendar orStart = getCalendarStartForEvent(orgEvent); 
						// Ranges are cut to whole days and compared half-open: the start at
						// midnight, a timed end rounded up to the next midnight, and an all-day
						// end kept as the midnight it already is.
						orStart.set(Calendar.HOUR_OF_DAY, 0);
						orStart.set(Calendar.MINUTE, 0);
						orStart.set(Calendar.SECOND, 0);
						orStart.set(Calendar.MILLISECOND, 0);
						
						Calendar orEnd = getCalendarEndForEvent(orgEvent);
						if(!orgEvent.allDay){
							orEnd.add(Calendar.DATE, 1);// round the end up to the start of the next day
							orEnd.set(Calendar.HOUR_OF_DAY, 0);
							orEnd.set(Calendar.MINUTE, 0);
							orEnd.set(Calendar.SECOND, 0);
							orEnd.set(Calendar.MILLISECOND, 0);
						}

						
						// Only events that start earlier in the week move the candidate row. On an
						// overlap while the row is taken, it jumps past the highest row taken so
						// far; without an overlap it steps down one row while it is above both 0
						// and i. Example: A covers days 10 to 12 and sorts first (row 0); B covers
						// 14 to 15 with index 1, does not meet A at i 0, so it steps down to row 0
						// and shares A's row.
						int bucketIndex = index;
						for(int i=0; i<bucket.events.size(); i++){
							ESCalendarEvent bEvent = bucket.events.get(i);
							if(!orgEvent.equals(bEvent)){ // check only different events
								// now check duration
								int[] bDurStart = getDurationInDaysForWeek(bEvent, bucket.weekIndex);
								Calendar _start = getCalendarStartForEvent(bEvent); 
								_start.set(Calendar.HOUR_OF_DAY, 0);
								_start.set(Calendar.MINUTE, 0);
								_start.set(Calendar.SECOND, 0);
								_start.set(Calendar.MILLISECOND, 0);
								
								Calendar _end = getCalendarEndForEvent(bEvent);
								if(!bEvent.allDay){
									_end.add(Calendar.DATE, 1);// round the end up to the start of the next day
								}
								_end.set(Calendar.HOUR_OF_DAY, 0);
								_end.set(Calendar.MINUTE, 0);
								_end.set(Calendar.SECOND, 0);
								_end.set(Calendar.MILLISECOND, 0);
								
								
								if(orDurationAndStart[1] > bDurStart[1]){ // if the the other event has an earlier start-day
									boolean first = orStart.before(_end);
									boolean second = orEnd.after(_start);
									if (first && second) {
										// if there's already an index reserved for this event - find the next index
										if(_bucketIndexes.contains(bucketIndex)){
											// _bucketIndexes is kept sorted, so its last entry is
											// the highest row taken.
											bucketIndex = (_bucketIndexes.get(_bucketIndexes.size()-1)+1);
										}
									} else {
										// if there's no overlap put the event at the same index
										if(bucketIndex > 0 && bucketIndex > i){
											bucketIndex--;
										}
									}
								}
							}
						}
						
						
						// add this event to the bucket array for the number of days it spans
						addToEventHashForMultipleDays(orgEvent, orDurationAndStart[1], orDurationAndStart[0], bucketIndex);
						// The row is recorded and the list re-sorted so the jump above can read
						// the highest row from its end.
						_bucketIndexes.add(bucketIndex);
						Collections.sort(_bucketIndexes, new Comparator<Integer>() {
					        @Override
					        public int compare(Integer o1, Integer o2) {
					            return o1.compareTo(o2);
					        }
					    });
						 
						index++;
					}
				}
				
				// Runs on this fill thread; views are built here and only their addView calls are
				// posted.
				placeEventsForMonth();

				// Posted after the views, so a reload asked for while this ran clears them too.
				((Activity) fragmentView.getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_filling = false;
						if (_reloadPending) {
							_reloadPending = false;
							reloadData(null);
						}
					}
				});
			}
		}.start();
	}	


	// Works week by week on _bucketEventsHash. An event that meets no other event in its week is
	// placed right away at row 0 on each day it covers; otherwise it joins the last bucket of that
	// week whose day range meets its own, widening that range within the week, or a new bucket is
	// made from it and its overlaps.
	public void doBucketPreparations(){
		// iterate over all weeks
		Iterator<Map.Entry<Integer, ArrayList<ESCalendarEvent>>> entries = _bucketEventsHash.entrySet().iterator();
		while (entries.hasNext()) {

			// for a week check how many events overlap
			// in this case more than 1
			Map.Entry<Integer, ArrayList<ESCalendarEvent>> eventsPerWeek = (Map.Entry<Integer, ArrayList<ESCalendarEvent>>) entries.next();

			Integer weekIndex = (Integer) eventsPerWeek.getKey();
			ArrayList<ESCalendarEvent> events = eventsPerWeek.getValue();

			for(ESCalendarEvent event: events){
				// checkOverlap puts the event itself first, so a size above 1 means at least one
				// other event of this week meets it.
				ArrayList<ESCalendarEvent> overlaps = checkOverlap(event, events);
				int[] durationAndStart = getDurationInDaysForWeek(event, weekIndex);
				int[] firstlast = getFirstLastDaysOfWeek(weekIndex);

				if(overlaps.size() > 1){
					// check if bucket already exists in _allBuckets
					BucketModel bucketModel = checkBucket(durationAndStart, weekIndex);

					if(bucketModel==null){
						// create a new bucket
						makeBucket(event, overlaps, weekIndex, durationAndStart, firstlast);
					} else {
						// else add the event to the buckets events
						if(!bucketModel.events.contains(event)){
							// check beginning and end to enlarge bucket start&end-days if neccessary
							int eventStart = getCalendarStartForEvent(event).get(Calendar.DATE);
							// Raw start and end dates widen the bucket only when they fall inside
							// this week's first and last day numbers.
							if(eventStart<bucketModel.startDay && eventStart >= firstlast[0]){
								bucketModel.startDay = eventStart;
							}
							int eventEnd = getCalendarEndForEvent(event).get(Calendar.DATE);
							if(eventEnd>bucketModel.endDay && eventEnd <= firstlast[1]){
								bucketModel.endDay = eventEnd;
							}
							bucketModel.events.add(event);
						}
					}
				} else {
					// in this case no overlap exists
					// place the event in _eventHash
					addToEventHashForMultipleDays(event, durationAndStart[1], durationAndStart[0], 0);					
				}
			}
		}
	}

	// True when the event ends on a later day of the month than it starts. An end exactly at
	// midnight is moved back 1 ms first, so 09:00 to midnight stays on one day, while 22:00 to
	// 02:00 the next day gives true.
	public static boolean isEventShorterThan24AndMultipleDay(ESCalendarEvent event){
		
		Calendar start = getCalendarStartForEvent(event);
		Calendar end = getCalendarEndForEvent(event);
		if(end.get(Calendar.HOUR_OF_DAY) == 0 && end.get(Calendar.MINUTE) == 0 && end.get(Calendar.SECOND) == 0 && end.get(Calendar.MILLISECOND) == 0){
			end.add(Calendar.MILLISECOND, -1);
		}
		if(end.get(Calendar.DAY_OF_MONTH) > start.get(Calendar.DAY_OF_MONTH)){
			return true;
		}
		return false;
	}

	// Compares only the MONTH fields of the event's start and end.
	public boolean eventOverlapsMonth(ESCalendarEvent event){
		Calendar cal = getCalendarStartForEvent(event);
		Calendar eCal = getCalendarEndForEvent(event);
		if(eCal.get(Calendar.MONTH) > cal.get(Calendar.MONTH)){
			return true;
		}
		return false;
	}


	// The YEAR and MONTH fields are compared with this page's month. A December event seen from a
	// January page is therefore "previous".
	public boolean isPreviousMonth(Calendar cal){
		if(cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH) < this._calendar.get(Calendar.YEAR) * 12 + this._calendar.get(Calendar.MONTH)){
			return true;
		}
		return false;
	}

	// Uses the same year * 12 + month index as isPreviousMonth, so a January event seen from the
	// December page before it counts as next.
	public boolean isNextMonth(Calendar cal){
		if(cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH) > this._calendar.get(Calendar.YEAR) * 12 + this._calendar.get(Calendar.MONTH)){
			return true;
		}
		return false;
	}

	// Returns DateFactory's fresh instance unchanged when startTime is null. All-day times are
	// read in UTC, so the fields give the stored UTC date; the get result is unused, and the call
	// makes the calendar compute its fields in that zone.
	public static Calendar getCalendarStartForEvent(ESCalendarEvent event){
		Calendar calendarStart = DateFactory.getCalendarInstance();
		if (event.startTime != null) { // protection against incomplete events.
			calendarStart.setTime(event.startTime); 
			if(event.allDay){
				calendarStart.setTimeZone(TimeZone.getTimeZone("UTC"));
				calendarStart.get(Calendar.DAY_OF_MONTH);
			}
		}
		return calendarStart;
	}

	// Works like the start variant, for endTime; all-day ends are read in UTC as well.
	public static Calendar getCalendarEndForEvent(ESCalendarEvent event){
		Calendar calendarEnd = DateFactory.getCalendarInstance();
		if (event.endTime != null) { // protection against incomplete events.
			calendarEnd.setTime(event.endTime); 
			if(event.allDay){
				calendarEnd.setTimeZone(TimeZone.getTimeZone("UTC"));
				calendarEnd.get(Calendar.DAY_OF_MONTH);
			}
		}
		return calendarEnd;
	}

	// Whole days the event covers, without clamping to this month.
	public int getDurationInDays(ESCalendarEvent event){
		return getDurationInDaysWithMonth(event, false);
	}

	/**
	 * Returns the duration in days, limited to this month.
	 */
	public int getDurationInDaysThisMonth(ESCalendarEvent event){
		return getDurationInDaysWithMonth(event, true);
	}

	// The start is cut to midnight; with thisMonth, a start before this month becomes the 1st and
	// an end after it becomes midnight on the 1st of next month. A timed end is rounded up to the
	// next midnight, while an all-day end is kept. Dividing by a day and rounding absorbs 23- or
	// 25-hour days. Example: 10:00 on the 3rd to 11:00 on the 4th becomes the 3rd 00:00 to the 5th
	// 00:00, which is 2 days.
	public int getDurationInDaysWithMonth(ESCalendarEvent event, boolean thisMonth){
		Calendar start = getCalendarStartForEvent(event);
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);

		Calendar end = getCalendarEndForEvent(event);
		if(thisMonth){
			if(isPreviousMonth(start)){
				start.set(Calendar.YEAR, _calendar.get(Calendar.YEAR));
				start.set(Calendar.MONTH, _calendar.get(Calendar.MONTH));
				start.set(Calendar.DAY_OF_MONTH, 1);
				start.set(Calendar.HOUR_OF_DAY, 0);
				start.set(Calendar.MINUTE, 0);
				start.set(Calendar.SECOND, 0);
				start.set(Calendar.MILLISECOND, 0);
			}

			if(isNextMonth(end)){
				end.set(Calendar.YEAR, _calendar.get(Calendar.YEAR));
				end.set(Calendar.MONTH, _calendar.get(Calendar.MONTH));
				end.set(Calendar.DAY_OF_MONTH, _calendar.getActualMaximum(Calendar.DATE));
				end.set(Calendar.HOUR_OF_DAY, 0);
				end.set(Calendar.MINUTE, 0);
				end.set(Calendar.SECOND, 0);
				end.set(Calendar.MILLISECOND, 0);

				end.add(Calendar.DAY_OF_YEAR, 1); // first day of the next month
			}
		}
		
		if(!event.allDay){
			end.add(Calendar.DATE, 1); // round the end up to the start of the next day
			end.set(Calendar.HOUR_OF_DAY, 0);
			end.set(Calendar.MINUTE, 0);
			end.set(Calendar.SECOND, 0);
			end.set(Calendar.MILLISECOND, 0);
		}
		long differenceMill = end.getTimeInMillis() - start.getTimeInMillis();
		
		long lduration = Math.round(differenceMill / (60 * 60 * 1000 * 24f));
		return (int) lduration;
	}


	
	// Returns the first and last day of month that row weekIndex shows, both inclusive. The row
	// starts on the preferred first weekday, which may lie in the previous month, and ends
	// monthFrameLayout._days days later; row 1 is moved to the 1st, the last row ends at the 1st
	// of next month, and one day is taken off the end to make it inclusive.
	public int[] getFirstLastDaysOfWeek(int weekIndex){
		Calendar thisWeekStart = (Calendar) _calendar.clone();
		thisWeekStart.setFirstDayOfWeek(PreferenceHelper.getWeekStatsAt());
		// Setting WEEK_OF_MONTH and DAY_OF_WEEK together resolves to the first weekday of that row
		// within the calendar's month.
		thisWeekStart.set(Calendar.WEEK_OF_MONTH, weekIndex);
		thisWeekStart.set(Calendar.DAY_OF_WEEK, thisWeekStart.getFirstDayOfWeek());
		
		thisWeekStart.set(Calendar.HOUR_OF_DAY, 0);
		thisWeekStart.set(Calendar.MINUTE, 0);
		thisWeekStart.set(Calendar.SECOND, 0);
		thisWeekStart.set(Calendar.MILLISECOND, 0);

		Calendar thisWeekEnd = (Calendar) thisWeekStart.clone();
		thisWeekEnd.setFirstDayOfWeek(PreferenceHelper.getWeekStatsAt());
		thisWeekEnd.add(Calendar.DAY_OF_MONTH, this.monthFrameLayout._days);

		if(weekIndex == 1){
			thisWeekStart.set(Calendar.DAY_OF_MONTH, 1);
		}
		if(weekIndex == _calendar.getActualMaximum(Calendar.WEEK_OF_MONTH)){
			// the last week of the month ends at the end of this month
			thisWeekEnd.set(Calendar.MONTH, thisWeekStart.get(Calendar.MONTH));
			thisWeekEnd.set(Calendar.DATE, _calendar.getActualMaximum(Calendar.DATE) + 1);
			thisWeekEnd.set(Calendar.HOUR_OF_DAY, 0);
			thisWeekEnd.set(Calendar.MINUTE, 0);
			thisWeekEnd.set(Calendar.SECOND, 0);
			thisWeekEnd.set(Calendar.MILLISECOND, 0);	
		}
		
		thisWeekEnd.add(Calendar.DATE, -1);

		int[] firstlast = {thisWeekStart.get(Calendar.DAY_OF_MONTH), thisWeekEnd.get(Calendar.DAY_OF_MONTH)};
		return firstlast;
	}

	// Returns {days, start day of month} for the part of the event inside row weekIndex. The row
	// window is built as in getFirstLastDaysOfWeek, but its end stays exclusive, and the event's
	// day-rounded range is clamped to it. Example: in a row from the 10th up to the 17th, an
	// all-day event stored from the 8th to the 12th gives start 10 and 2 days.
	public int[] getDurationInDaysForWeek(ESCalendarEvent event, int weekIndex){
		Calendar thisWeekStart = (Calendar) _calendar.clone();
		thisWeekStart.setFirstDayOfWeek(PreferenceHelper.getWeekStatsAt());
		thisWeekStart.set(Calendar.WEEK_OF_MONTH, weekIndex);
		thisWeekStart.set(Calendar.DAY_OF_WEEK, thisWeekStart.getFirstDayOfWeek());
		
		thisWeekStart.set(Calendar.HOUR_OF_DAY, 0);
		thisWeekStart.set(Calendar.MINUTE, 0);
		thisWeekStart.set(Calendar.SECOND, 0);
		thisWeekStart.set(Calendar.MILLISECOND, 0);

		Calendar thisWeekEnd = (Calendar) thisWeekStart.clone();
		thisWeekEnd.add(Calendar.DAY_OF_MONTH, this.monthFrameLayout._days);

		if(weekIndex == 1){
			thisWeekStart.set(Calendar.DAY_OF_MONTH, 1);
		}
		if(weekIndex == _calendar.getActualMaximum(Calendar.WEEK_OF_MONTH)){
			// the last week of the month ends at the end of this month
			thisWeekEnd.set(Calendar.MONTH, thisWeekStart.get(Calendar.MONTH));
			thisWeekEnd.set(Calendar.DATE, _calendar.getActualMaximum(Calendar.DATE) + 1);
			thisWeekEnd.set(Calendar.HOUR_OF_DAY, 0);
			thisWeekEnd.set(Calendar.MINUTE, 0);
			thisWeekEnd.set(Calendar.SECOND, 0);
			thisWeekEnd.set(Calendar.MILLISECOND, 0);	
		}

		// get min(start) and max(end) values for this event
		Calendar start = getCalendarStartForEvent(event);
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);

		Calendar end = getCalendarEndForEvent(event);
		if(!event.allDay){
			end.add(Calendar.DATE, 1);// round the end up to the start of the next day
			end.set(Calendar.HOUR_OF_DAY, 0);
			end.set(Calendar.MINUTE, 0);
			end.set(Calendar.SECOND, 0);
			end.set(Calendar.MILLISECOND, 0);
		}
		
		if(start.before(thisWeekStart)){
			// The clamping sets only YEAR and DAY_OF_YEAR, so the midnight time set above is kept.
			start.set(Calendar.YEAR, thisWeekStart.get(Calendar.YEAR));
			start.set(Calendar.DAY_OF_YEAR, thisWeekStart.get(Calendar.DAY_OF_YEAR));
		}
		
		if(end.after(thisWeekEnd)){
			end.set(Calendar.YEAR, thisWeekEnd.get(Calendar.YEAR));
			end.set(Calendar.DAY_OF_YEAR, thisWeekEnd.get(Calendar.DAY_OF_YEAR));
		}

		long differenceMill = end.getTimeInMillis() - start.getTimeInMillis();
		long lduration = Math.round(differenceMill / (60 * 60 * 1000 * 24f));
		int[] durationAndStart = {(int) lduration, start.get(Calendar.DAY_OF_MONTH)};
		return durationAndStart;
	}

	public boolean isMoreThan1Week(ESCalendarEvent event){
		if(getWeekCountInThisMonth(event) > 1){
			return true;
		}
		return false;
	}

	// Number of rows the event covers inside this month: the WEEK_OF_YEAR difference + 1, with
	// weeks starting on the preferred weekday and start and end clamped to this month. Events of 1
	// day or less by getDurationInDays give 1. Example: an all-day event on a Sunday and the
	// following Monday, with weeks starting Monday, gives 2.
	public int getWeekCountInThisMonth(ESCalendarEvent event){
		Calendar start = getCalendarStartForEvent(event);
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);

		Calendar end = getCalendarEndForEvent(event);
		start.setFirstDayOfWeek(PreferenceHelper.getWeekStatsAt());
		end.setFirstDayOfWeek(PreferenceHelper.getWeekStatsAt());

		// The stored all-day end is the next midnight, so it moves back to 23:59:59 of the final
		// day before weeks are counted.
		if(event.allDay){
			end.add(Calendar.DATE, -1);
			end.set(Calendar.HOUR_OF_DAY, 23);
			end.set(Calendar.MINUTE, 59);
			end.set(Calendar.SECOND, 59);
			end.set(Calendar.MILLISECOND, 59);
		}

		// check if the event starts before this month
		// if yes set the day 1 of this month
		if(isPreviousMonth(start)){
			start.set(Calendar.YEAR, _calendar.get(Calendar.YEAR));
			start.set(Calendar.MONTH, _calendar.get(Calendar.MONTH));
			start.set(Calendar.DAY_OF_MONTH, 1);
			start.set(Calendar.HOUR_OF_DAY, 0);
			start.set(Calendar.MINUTE, 0);
			start.set(Calendar.SECOND, 0);
			start.set(Calendar.MILLISECOND, 0);
		}

		// check if the event ends after this month
		// if yes, set the last day of this month
		if(isNextMonth(end)){
			end.set(Calendar.YEAR, _calendar.get(Calendar.YEAR));
			end.set(Calendar.MONTH, _calendar.get(Calendar.MONTH));
			end.set(Calendar.DAY_OF_MONTH, _calendar.getActualMaximum(Calendar.DATE));
			end.set(Calendar.HOUR_OF_DAY, 23);
			end.set(Calendar.MINUTE, 59);
			end.set(Calendar.SECOND, 59);
			end.set(Calendar.MILLISECOND, 59);
		}

		int duration = getDurationInDays(event);
		if(duration > 1){
			return end.get(Calendar.WEEK_OF_YEAR) - start.get(Calendar.WEEK_OF_YEAR) + 1;
		} 

		return 1;
	}

	// WEEK_OF_MONTH of the event's start, with weeks starting on the preferred weekday; with
	// thisMonth, a start in an earlier month moves to the 1st of this month first. Without it, the
	// row is counted within the start's own month.
	public int getWeekStartIndexWithThisMonth(ESCalendarEvent event, boolean thisMonth){
		Calendar start = getCalendarStartForEvent(event);
		start.setFirstDayOfWeek(PreferenceHelper.getWeekStatsAt());

		// check if the event starts before this month
		// if yes set the day 1 of this month
		if(thisMonth && isPreviousMonth(start)){
			start.set(Calendar.YEAR, _calendar.get(Calendar.YEAR));
			start.set(Calendar.MONTH, _calendar.get(Calendar.MONTH));
			start.set(Calendar.DAY_OF_MONTH, 1);
			start.set(Calendar.HOUR_OF_DAY, 0);
			start.set(Calendar.MINUTE, 0);
			start.set(Calendar.SECOND, 0);
			start.set(Calendar.MILLISECOND, 0);
		}

		return start.get(Calendar.WEEK_OF_MONTH);
	}

	public int getWeekStartIndex(ESCalendarEvent event){
		return getWeekStartIndexWithThisMonth(event, false);
	}

	public int getWeekStartIndexThisMonth(ESCalendarEvent event){
		return getWeekStartIndexWithThisMonth(event, true);
	}


	// Week span by WEEK_OF_YEAR, without clamping or rounding; an all-day end at the next midnight
	// counts that week as well.
	public int getTotalWeekCount(ESCalendarEvent event){
		Calendar start = getCalendarStartForEvent(event);
		
		Calendar end = getCalendarEndForEvent(event);

		start.setFirstDayOfWeek(PreferenceHelper.getWeekStatsAt());
		end.setFirstDayOfWeek(PreferenceHelper.getWeekStatsAt());

		return end.get(Calendar.WEEK_OF_YEAR) - start.get(Calendar.WEEK_OF_YEAR) + 1;
	}


	// Lists are created on first use; each call adds the event once, without a duplicate check.
	public void addToBucketHash(ESCalendarEvent event, int weekIndex){
		if(!_bucketEventsHash.containsKey(weekIndex)){
			_bucketEventsHash.put(weekIndex, new ArrayList<ESCalendarEvent>());
		}
		ArrayList<ESCalendarEvent> getArray = _bucketEventsHash.get(weekIndex);
		getArray.add(event);
	}


	// Starts from the event's own days in this week, with endDay inclusive (start 10 with 3 days
	// gives 10 to 12), and widens to the raw start or end date of any overlapping event that lies
	// within the week's first and last days. The overlaps list is passed to BucketModel as its
	// events.
	public void makeBucket(ESCalendarEvent event, ArrayList<ESCalendarEvent> overlaps, int weekIndex, int[] durationStart, int[] firstLast){
		int startDay = durationStart[1];
		int endDay = durationStart[0] + startDay - 1;
		int firstDayInWeek = firstLast[0];
		int lastDayInWeek = firstLast[1];

		// then search how big the bucket has to be
		// check all overlapping events
		// get their duration-days & day-of-month
		// check if for this weekIndex they span over days that were NOT
		// included in the previous duration-days-scan
		for(ESCalendarEvent oEvent: overlaps){
			int oEventStart = getCalendarStartForEvent(oEvent).get(Calendar.DATE);
			if(oEventStart < startDay && oEventStart >= firstDayInWeek){
				startDay = oEventStart;
			}
			int oEventEnd = getCalendarEndForEvent(oEvent).get(Calendar.DATE);
			if(oEventEnd > endDay && oEventEnd <= lastDayInWeek){
				endDay = oEventEnd;
			}
		}

		BucketModel model = new BucketModel(startDay, endDay, overlaps, weekIndex);
		_allBuckets.add(model);
	}


	// Returns the last bucket of this week whose inclusive day range meets the range from start to
	// start + days - 1, or null if none does. Example: a bucket 10 to 12 and an event from 12 for
	// 2 days (12 to 13) meet, since 12 <= 12 and 13 >= 10.
	public BucketModel checkBucket(int[] durationStart, int weekIndex){
		BucketModel bucket = null;
		int startDay = durationStart[1];
		int endDay = durationStart[0] + startDay - 1; 
		for(BucketModel model: _allBuckets){
			if(model.weekIndex == weekIndex){
				// check collision
				// => if X/startDay is between the margins
				//	OR Y/endDay is between the margins =>
				// collision => return true
				boolean first, second;
				first = (startDay <= model.endDay) ? true : false;
				second = (endDay >= model.startDay) ? true : false;
				if(first && second){
					bucket = model;
				}
			}
		}
		return bucket;
	}


	// Puts the event into each day's list from start for duration days, at the same list position
	// index on every day.
	public void addToEventHashForMultipleDays(ESCalendarEvent event, int start, int duration, int index){
		for(int i=0; i<duration; i++){
			addToEventHash(event, start+i, index);
		}
	}


	// An event already in the day's list is skipped. Index -1 appends; any other index inserts
	// there, first padding a shorter list with empty ESCalendarEvent placeholders. Example: a list
	// of 1 with index 3 gets placeholders at 1 and 2, then the event at 3; a list of 4 with index
	// 1 inserts at 1 and shifts the rest down.
	public void addToEventHash(ESCalendarEvent event, int daynumber, int index){
		if(!_eventsHash.containsKey(daynumber)){
			_eventsHash.put(daynumber, new ArrayList<ESCalendarEvent>());
		}
		ArrayList<ESCalendarEvent> getArray = _eventsHash.get(daynumber);
		// only add if this event is not added already
		if(!getArray.contains(event)){
			// only add if index is valid
			if(index != -1){
				int arrSize = getArray.size();
				if (arrSize <= 0 || arrSize < index){
					// pad with empty placeholder events up to the index
					for(int i=arrSize; i<index; i++){
						ESCalendarEvent newEvent = new ESCalendarEvent();
						getArray.add(newEvent);
					}
				}
				getArray.add(index, event);
			} else {
				getArray.add(event);
			}
		}
	}


	// Returns the original event first, then every other event in the list that shows as all-day
	// or ends on a later day and whose day-rounded range meets the original's. Ends are exclusive
	// midnights, so an event ending at midnight on the 5th and one starting on the 5th do not
	// meet, as that end is not after that start.
	public ArrayList<ESCalendarEvent> checkOverlap(ESCalendarEvent originalEvent, ArrayList<ESCalendarEvent> events){
		ArrayList<ESCalendarEvent> overlaps = new ArrayList<ESCalendarEvent>();
		overlaps.add(originalEvent); // the original event will start the list
		
		Calendar orStart = getCalendarStartForEvent(originalEvent); 
		orStart.set(Calendar.HOUR_OF_DAY, 0);
		orStart.set(Calendar.MINUTE, 0);
		orStart.set(Calendar.SECOND, 0);
		orStart.set(Calendar.MILLISECOND, 0);
		
		Calendar orEnd = getCalendarEndForEvent(originalEvent);
		if(!originalEvent.allDay){
			orEnd.add(Calendar.DATE, 1);// round the end up to the start of the next day
			orEnd.set(Calendar.HOUR_OF_DAY, 0);
			orEnd.set(Calendar.MINUTE, 0);
			orEnd.set(Calendar.SECOND, 0);
			orEnd.set(Calendar.MILLISECOND, 0);
		}
		
		for(ESCalendarEvent _event : events) {
			if(!_event.equals(originalEvent)){
				if(_event.showAsAllDay() || isEventShorterThan24AndMultipleDay(_event)){
					Calendar _start = getCalendarStartForEvent(_event); 
					_start.set(Calendar.HOUR_OF_DAY, 0);
					_start.set(Calendar.MINUTE, 0);
					_start.set(Calendar.SECOND, 0);
					_start.set(Calendar.MILLISECOND, 0);

					Calendar _end = getCalendarEndForEvent(_event);
					if(!_event.allDay){
						_end.add(Calendar.DATE, 1);// round the end up to the start of the next day
						_end.set(Calendar.HOUR_OF_DAY, 0);
						_end.set(Calendar.MINUTE, 0);
						_end.set(Calendar.SECOND, 0);
						_end.set(Calendar.MILLISECOND, 0);
					}
					
					boolean first, second;
					first = orStart.before(_end);
					second = orEnd.after(_start);
					if(first && second){
						overlaps.add(_event);
					}
				}
			}
		}
		return overlaps;
	}


	/**
	 * Places the events in day cells
	 */
	public void placeEventsForMonth(){
		
		// Runs on the fill thread. For every day in _eventsHash it finds the cell's pixel position
		// and its row's scroll layout, then walks the day's list top to bottom, stacking views
		// with lastY. Views are built here, but each addView is posted to the UI thread.
		Iterator<Map.Entry<Integer, ArrayList<ESCalendarEvent>>> entries = _eventsHash.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<Integer, ArrayList<ESCalendarEvent>> entry = (Map.Entry<Integer, ArrayList<ESCalendarEvent>>) entries.next();
			final Integer dayNumber = entry.getKey();
			// The row number serves as the week index for getDurationInDaysForWeek and, minus one,
			// as the scroll layout index.
			int index = monthFrameLayout.getIndexByDayNumber(dayNumber);
			final int rowNumber = monthFrameLayout.getRowNumberByIndex(index);
			final int weekIndex = rowNumber;
			int[] pos = monthFrameLayout.getPos(index);

			// because we need to find the FrameLayout we add the event to ...
			final FrameLayout scrollLayoutForDay = monthFrameLayout.getScrollViewLayout(rowNumber -1);

			int i=0;
			int lastY=0;
			for(final ESCalendarEvent event: entry.getValue()){
				// A spanning event takes a slot of text height + 10 px on every day it covers, but
				// only its start day gets a view, as wide as the days it covers in this row; on
				// its other days the slot stays empty so the stacks line up.
				if(event.allDay || event.showAsAllDay() || isEventShorterThan24AndMultipleDay(event)){
					int[] durStart = getDurationInDaysForWeek(event, weekIndex);

					// This TextView only measures the text size used for the slot height.
					TextView text = new TextView(_activity);
					text.setTextSize(TypedValue.COMPLEX_UNIT_PX, _activity.getResources().getDimensionPixelSize(R.dimen.weekviewtimesize));
					final int vwHeight = (int) text.getTextSize() + 10;
					if(dayNumber == durStart[1]){
						// if we're at the start-day of the event
						// we want to make the event visible
						// and enlarge it over the days it spans

						final MiniMonthEventView eventView = (MiniMonthEventView) _inflater.inflate(R.layout.minimonth_event, monthFrameLayout, false);
						eventView.minimonthview = MiniMonthView.this;
						eventView.setCalendarEvent(event);

						// Example: a 3-day bar in 100 px columns is 299 px wide after the 1 px
						// gap.
						int width = monthFrameLayout.columnWidth * durStart[0];
						final FrameLayout.LayoutParams params1;
						if(Build.VERSION.SDK_INT>11){
							params1 = new FrameLayout.LayoutParams(width-1, vwHeight);
						} else {
							params1 = new FrameLayout.LayoutParams(width-1, vwHeight, 3);
						}
						// Only the x value of getEventCoordinates is used, shifted by
						// monthFrameLayout.firstX_; the vertical place comes from lastY.
						params1.setMargins(getEventCoordinates(pos, i, vwHeight)[0] - monthFrameLayout.firstX_, lastY, 2, 2);

						eventView.setLayoutParams(params1);
						_eventViewsPerDay.add(eventView);

						((Activity)fragmentView.getContext()).runOnUiThread(new Runnable() {
							public void run() {
								if(scrollLayoutForDay != null){
									scrollLayoutForDay.addView(eventView);
								}
							}
						});
					}
					lastY += vwHeight;					
				} else {
					final TextView eventText = new TextView(_activity);
					eventText.setTextColor(ColorFactory.getColorForEvent(event));
					eventText.setTextSize(TypedValue.COMPLEX_UNIT_PX, _activity.getResources().getDimensionPixelSize(R.dimen.weekviewtimesize));
					eventText.setSingleLine();
					eventText.setPadding(0, 0, 4, 0);
					// Returning true for every action is what lets ACTION_UP arrive; events
					// without a calendar only log.
					eventText.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent _event) {
							switch (_event.getAction()) {
							case MotionEvent.ACTION_UP:
								if(event.calendar == null){
									Log.e("weekcal", "_event.cal == null: " + ((TextView)v).getText() + ", v: " + v);
								} else { 
									onTouchEvent(v, _event, event);
								}
								break;
							}
							return true;
						}
					});

					// A single event takes text height + 8 px and one column.
					int eventHeight = (int) eventText.getTextSize() + 8;
					final FrameLayout.LayoutParams params1;
					if(Build.VERSION.SDK_INT>11){
						params1 = new FrameLayout.LayoutParams(monthFrameLayout.columnWidth -1, eventHeight);
					} else {
						params1 = new FrameLayout.LayoutParams(monthFrameLayout.columnWidth -1, eventHeight, 3);
					}
					params1.setMargins((getEventCoordinates(pos, i, eventHeight)[0] - monthFrameLayout.firstX_), lastY, 2, 2);
					lastY += eventHeight;

					String title = event.title;
					// A found emoji is drawn at the left, 1 to 13 dp wide, and removed from the
					// shown title.
					String foundEmoji = Emojis.getEmojiFromEvent(event);
					String etitle = title;
					if(foundEmoji!=null){
						Drawable _emojiDrawable = Emojis.getEmojiDrawable(foundEmoji);
						_emojiDrawable.setBounds(new Rect(DisplayUtils.dpToPx(1, _activity), 0, DisplayUtils.dpToPx(13, _activity), DisplayUtils.dpToPx(13, _activity)));
						eventText.setCompoundDrawables(_emojiDrawable, null, null, null);
						eventText.setCompoundDrawablePadding(5);
						etitle = Emojis.getEventTitleWithoutEmoji(event, foundEmoji);
					}
					eventText.setText(etitle);
					eventText.setLayoutParams(params1);
					_eventTextsPerDay.add(eventText);

					((Activity)fragmentView.getContext()).runOnUiThread(new Runnable() {
						public void run() {
							if(scrollLayoutForDay != null){
								scrollLayoutForDay.addView(eventText);
							}
						}
					});
				}

				// i counts list positions, including slots taken by spanning events.
				i++;
			} // end: for over event-per-day
		} // end: while over days
	}


	// Shifts the cell position by 2 px of padding on each axis and moves down index slots of size
	// px. Example: pos (40, 100), index 2 and size 20 give (42, 142).
	public int[] getEventCoordinates(int[] pos, int index, int size){
		int[] coor = new int[2];
		int paddingLeft = 2;
		int paddingTop = 2;
		coor[0] = pos[0];
		coor[1] = pos[1] + (index * size);
		coor[0] += paddingLeft;
		coor[1] += paddingTop;
		return coor;
	}

	// Day of month of the reload event's start if reloadData got one, otherwise of
	// Globals.viewPagerBeginCalendar.
	public int getDayPositionFromInstance() {
		Calendar cal = (Calendar) Globals.viewPagerBeginCalendar.clone();
		int get = 0;
		if(_eventReload!=null){
			cal.setTime(_eventReload.startTime);
			get = cal.get(Calendar.DATE);
		} else {
			get = cal.get(Calendar.DATE);
		}
		return get;
	}

	private void _changeDateByCalendarView(Calendar calendar){
	}

	// On ACTION_UP, shows the event popup anchored at the touched view, creating the popup on
	// first use. For a MiniMonthEventView whose event has id 0, the first entry in _originalEvents
	// with the same instanceID is shown instead, if one exists.
	public void onTouchEvent(View v, MotionEvent event, ESCalendarEvent esEvent){
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if(_popup==null){
				_popup = new EventPopup(_activity);
				_popup.setOnEventPopupListener(_eventPopupListener);
			}
			
			ESCalendarEvent popupEvent = esEvent;
			if(v instanceof MiniMonthEventView && esEvent.id == 0 ){
				for(ESCalendarEvent original: _originalEvents){
					if(original.instanceID == esEvent.instanceID){
						popupEvent = original;
						break;
					}
				}
			}
			
			_popup.setCalendarEvent(popupEvent);
			_popup.show(v, Popup.MIN_Y);
		}
	}

	// Cancels a new-event timer that is still pending, then removes all event views and empties
	// the lists before the view goes away.
	@Override
	public void onDestroyView() {
		if(_newEventPopupTimer!=null){
			_newEventPopupTimer.cancel();
		}
		_newEventPopupTimer=null;
		_clearData();
		super.onDestroyView();
	}
	
	
}
