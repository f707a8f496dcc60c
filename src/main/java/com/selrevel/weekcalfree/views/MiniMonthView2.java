/*
 * Shows one month page of a calendar pager: it loads the month's events on a worker thread, lays
 * them out per day and adds event views to the row scroll layouts of a MiniMonthViewFrameLayout.
 * onCreateView sets up the lists, derives the page month from Globals.viewPagerBeginCalendar plus
 * the page position, and starts _fillData on the first global layout. _fillData sends all-day and
 * multi-day events through checkOverlap, drawAgain/drawInFirstWeek, addToBucket and makeBucket,
 * numbers bucket slots in setBucketIndexes, then spreads events over day numbers with
 * addToEventHash before placeEventsForMonth builds views. Timed events are appended to their day
 * as text rows. The _filling and _reloadPending flags keep reloads from clearing shared lists
 * while a fill runs, and the popups route taps to InputActivity or EventDetailActivity.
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
import android.view.Gravity;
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
import com.selrevel.weekcalfree.helpers.Cache;
import com.selrevel.weekcalfree.helpers.Emojis;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.PreferenceHelper;
import com.selrevel.weekcalfree.interfaces.ViewInterface;
import com.selrevel.weekcalfree.layouts.EventPopup;
import com.selrevel.weekcalfree.layouts.LockableScrollView;
import com.selrevel.weekcalfree.layouts.Popup;
import com.selrevel.weekcalfree.models.BucketModel;
import com.selrevel.weekcalfree.widgets.monthview.MiniMonthEventView;
import com.selrevel.weekcalfree.widgets.monthview.MiniMonthEventView2;
import com.selrevel.weekcalfree.widgets.monthview.MiniMonthViewFrameLayout;
import com.telnetro.events.UITimerEvent;
import com.telnetro.providers.calendars.ESCalendarEvent;
import com.telnetro.utils.DisplayUtils;
import com.telnetro.utils.UITimer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A Fragment for one pager page, keeping the per-day layout state of one month in the fields
 * below; the lists are created only when the page is built with createView true.
 */
@SuppressLint({ "ValidFragment", "UseSparseArrays", "UseValueOf" })
public class MiniMonthView2 extends Fragment implements ViewInterface {

	// Captured in onCreateView, only on the createView path; later view building and popups use
	// them.
	private Activity _activity;
	private Resources _res;
	private LayoutInflater _inflater;

	private View fragmentView;
	private MiniMonthViewFrameLayout monthFrameLayout;
	// False makes onCreateView return the bare layout, so _calendar stays null and _fillData loads
	// nothing.
	private boolean _createView = true;

	// Bar views for all-day and multi-day parts; _clearData calls onDestroyView on each before
	// emptying the list.
	private ArrayList<MiniMonthEventView2> _eventViewsPerDay;
	
	// Text rows for timed events, kept so a reload can drop them together with the layouts.
	private ArrayList<TextView> _eventTextsPerDay;
	// Day of month to that day's ordered entries; a list position is the vertical slot, and empty
	// ESCalendarEvent objects fill slots below multi-day bars.
	private HashMap<Integer, ArrayList<ESCalendarEvent>> _eventsHash;
	// Groups of overlapping all-day or multi-day events; the list order gives each bucket its
	// index.
	private ArrayList<BucketModel> _allBuckets;
	// Keyed by instanceID, or by originalEventID for cloned parts; slot [0] is the row inside the
	// bucket and [1] the bucket index, both set by setBucketIndexesForBucket.
	private HashMap<Integer, int[]> _eventsInBucket;
	// Unsplit events whose parts were drawn as clones, so a tap on a part can show the whole
	// event.
	private ArrayList<ESCalendarEvent> _originalEvents;

	// The popup offering a new event; it is created once and then reused.
	private Popup _smallPopup = null;
	// Created on the first event tap in onTouchEvent.
	private EventPopup _popup;
	// First of the shown month's Calendar, set once in onCreateView; null when the page was built
	// without views.
	private Calendar _calendar;

	// Pending timer of a new-event request; onDestroy cancels it.
	private UITimer _newEventPopupTimer;
	// Day of month read by onPopupClicked to set the new event's date.
	private int _newEventDay;
	// Last non-null event passed to reloadData; getDayPositionFromInstance takes its start day.
	private ESCalendarEvent _eventReload = null;
	// A sixth of the column height, known only after the first layout pass.
	private int _eventHeight = 0;
	
	private EventPopupListener _eventPopupListener;
	// Months after Globals.viewPagerBeginCalendar that this page shows.
	private int _position;

	// for hack
	public MiniMonthEventView2 touchedEventView = null;
	public boolean _showListView = false;

	/** A fill thread runs; a reload asked for meanwhile waits for its end. */
	private boolean _filling, _reloadPending;

	// Leaves _position at 0, so this page shows the pager's begin month.
	public MiniMonthView2() {
		_createView = true;
	}

	// For example position 2 with createView true shows the month two after the begin month.
	public MiniMonthView2(int position, boolean createView) {
		
		_createView = createView;
		_position = position;
	}
	
	// Returns the field itself, so a caller that changes it moves this page's month; null when
	// createView was false.
	@Override
	public Calendar getBeginCalendar() {
		
		return _calendar;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		fragmentView = inflater.inflate(R.layout.minimonthview, container, false);
		// Retaining the instance keeps this fragment and its fields across a configuration change.
		setRetainInstance(true);

		// Pages built without views stop here with only the inflated layout, and every field set
		// below stays null.
		if (_createView == false)
			return fragmentView;

		_activity = getActivity();
		_smallPopup = null;
		_popup = null;
		_res = getResources();
		_inflater = inflater;
		// A shared global, overwritten by each page that builds its views.
		Globals.orientation = getResources().getConfiguration().orientation;

		_eventViewsPerDay = new ArrayList<MiniMonthEventView2>();
		
		_eventTextsPerDay = new ArrayList<TextView>();
		_eventsHash = new HashMap<Integer, ArrayList<ESCalendarEvent>>();
		_allBuckets = new ArrayList<BucketModel>();
		_eventsInBucket = new HashMap<Integer, int[]>();
		_originalEvents = new ArrayList<ESCalendarEvent>();

		// Cloned so adding months leaves the shared begin calendar alone; for example a March
		// begin calendar with position 3 gives June.
		_calendar = (Calendar) Globals.viewPagerBeginCalendar.clone();
		_calendar.add(Calendar.MONTH, _position);

		monthFrameLayout = (MiniMonthViewFrameLayout) fragmentView.findViewById(R.id.monthFrameLayout);
		// The layout gets its own copy, so nothing it does to the calendar moves _calendar.
		monthFrameLayout.setCalendar((Calendar) _calendar.clone());
		
		monthFrameLayout.eventListener = new CalendarViewListener() {
			
			@Override
			public void onCalendarViewDaySelected(Calendar cal) {
				
				_changeDateByCalendarView(cal);
			}
		};
		
		monthFrameLayout.draw();

        // columnHeight exists only after layout, so the first layout pass starts the first fill;
        // the counter keeps later passes from starting more fills.
        ViewTreeObserver vto = monthFrameLayout.getViewTreeObserver(); 
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
            int numTimes = 0;
            
            public void onGlobalLayout() {
                if (numTimes == 0) {
                	
                	_eventHeight = monthFrameLayout.columnHeight / 6;

                	_fillData();
                }
                
                numTimes++;
            }
        });

		// A new-event request arms a UITimer; when it fires, the shared small popup is made once
		// and anchored on the day's text view.
		monthFrameLayout.listener = new MonthViewListener() {

			public void onCreateNewEvent(final int dayNumber, final int index) {

				_newEventPopupTimer = new UITimer(new UITimerEvent() {

					@Override
					public void onFinished(UITimer timer) {

						_newEventPopupTimer = null;

						if (_smallPopup == null) {

							_smallPopup = new Popup(_activity);
							_smallPopup.arrowDirection = Popup.POPUP_ARROW_DIRECTION_DOWN;
							_smallPopup.setOnEventPopupListener(_eventPopupListener);
							_smallPopup.setText(_res.getString(R.string.new_));
						}

						// Paging stays off while the popup shows; onPopupClicked and
						// onPopupDismissed turn it back on.
						Globals.mainActivity.pager.setPagingEnabled(false);

						// hack: get values that won't change during the
						// instance of object
						_newEventDay = dayNumber;
						// Day cells carry tags "txt_" plus their cell index, which is how the
						// popup finds its anchor.
						TextView txt = (TextView) monthFrameLayout.findViewWithTag("txt_" + index);
						_smallPopup.show(txt, 50);
					}
				}, 10);
			}
		};

		// Shared by the small popup and the event popup, so both route clicks and dismissals here.
		_eventPopupListener = new EventPopupListener() {

			@Override
			public void onPopupClicked(Popup popup) {
				
				Globals.mainActivity.pager.setPagingEnabled(true);
				
				Intent intent = new Intent(fragmentView.getContext(), InputActivity.class);
				Calendar cal = (Calendar) _calendar.clone();
				// Only the day changes; year, month and time of day come from _calendar.
				cal.set(Calendar.DATE, _newEventDay);

				// pass the start time of the new event to the intent
				intent.putExtra("starttime", cal.getTimeInMillis());

				// get the default duration of an event in minutes and
				// convert it to milliseconds
				long mins = PreferenceHelper.getDefaultEventDuration() * 1000 * 60;
				// The default duration in minutes times 60000 gives milliseconds, so 60 minutes
				// makes the end 3,600,000 ms after the start.
				intent.putExtra("endtime", cal.getTimeInMillis() + mins);

				startActivity(intent);
				popup.dismiss();
			}
			
			@Override
			public void onEventSelected(Popup popup, ESCalendarEvent event) {
				
				Intent intent = new Intent(popup.getContentView().getContext(), EventDetailActivity.class);
				// The event reaches the detail screen through Globals.intentCalendarEvent, not
				// through intent extras.
				Globals.intentCalendarEvent = event;
				startActivity(intent);
			}
			
			@Override
			public void onPopupDismissed(Popup popup) {
				
				Globals.mainActivity.pager.setPagingEnabled(true);
			}
		};
		
		return fragmentView;
	}
	
	// A null event keeps the event stored by an earlier call, which is how the deferred reload
	// below keeps it.
	@Override
	public void reloadData(ESCalendarEvent event) {
		
		if (event != null)
			_eventReload = event;
		// A running fill would have its lists cleared under it, so the reload waits for its end.
		if (_filling) {
			_reloadPending = true;
			return;
		}
		_clearData();
		_fillData();
	}

	// Undoes placeEventsForMonth: destroys bar views, empties each row frame and clears the day
	// map; the fill thread clears the bucket maps itself, and _originalEvents is kept.
	private void _clearData() {

		if (_eventViewsPerDay != null) {

			for (MiniMonthEventView2 ev : _eventViewsPerDay)
				ev.onDestroyView();

			for (LockableScrollView scrollV : monthFrameLayout.allScrollViews.values()) {

				if (scrollV.getChildCount() >= 1) {

					// Each row scroll view holds one FrameLayout, into which placeEventsForMonth
					// adds its views.
					FrameLayout frame = (FrameLayout) scrollV.getChildAt(0);
					frame.removeAllViews();
				}
			}

			_eventViewsPerDay.clear();
			_eventTextsPerDay.clear();

			_eventsHash.clear();
		}
	}

	// Builds the month's layout on a worker thread. It clears and refills the shared bucket maps,
	// so reloadData starts no second run while one is working. Views are attached only through
	// runOnUiThread in placeEventsForMonth.
	private void _fillData() {

		// A page built with createView false has no calendar and loads nothing.
		if (_calendar == null)
			return;

		Thread t = new Thread() {

			public void run() {

				// Midnight of the 1st of the shown month, the start of the query range.
				Calendar beginCal = (Calendar) _calendar.clone();
				beginCal.set(Calendar.DAY_OF_MONTH, 1);
				beginCal.set(Calendar.HOUR_OF_DAY, 0);
				beginCal.set(Calendar.MINUTE, 0);
				beginCal.set(Calendar.SECOND, 0);

				Calendar endCal = (Calendar) _calendar.clone();
				// Day max + 1 rolls over to the 1st of the next month, so a 30-day month ends its
				// range at 00:00 on the 1st of the following month.
				endCal.set(Calendar.DAY_OF_MONTH, endCal.getActualMaximum(Calendar.DATE) + 1);
				endCal.set(Calendar.HOUR_OF_DAY, 0);
				endCal.set(Calendar.MINUTE, 0);
				endCal.set(Calendar.SECOND, 0);

				ArrayList<ESCalendarEvent> events = Cache.calendars.getCalendarEventsBetweenWithPrevMonth(beginCal, endCal);
				// Cleared here on the worker thread; the next loop rebuilds both maps.
				_allBuckets.clear();
				_eventsInBucket.clear();
				
				for (ESCalendarEvent event : events) {
		
					Calendar cal = DateFactory.getCalendarInstance();
					cal.setTime(event.startTime);
					
					Integer dayNumber = new Integer(cal.get(Calendar.DAY_OF_MONTH));
					
					// if event starts in a previous month, don't draw it, unless duration of the event is longer than a day
					if (isPreviousMonth(cal) && !event.isDurationLongerThen24Hours())
						continue;
					
					// All-day and shown-as-all-day events get bucket slots; timed ones fall to the
					// else branch and are appended.
					if (event.showAsAllDay()) {
						
						ArrayList<ESCalendarEvent> overlaps = checkOverlap(event, events);
						// checkOverlap puts the event itself first, so size 1 means no other
						// overlapping event and the event takes slot 0 directly.
						if (overlaps.size() <= 1 && !event.isDurationLongerThen24Hours()) {

							addToEventHash(event, dayNumber, 0);
							continue;
						}

						// drawAgain gives the cells left in the start row when a same-month event
						// runs past it, otherwise -1.
						int drawInFirstWeek = drawAgain(event);
						boolean overlapsMonth = eventOverlapsMonth(event);
						if (drawInFirstWeek != -1) {

							// Timed events also cover their last, partial day, so 3rd 10:00 to 5th
							// 09:00 gives 2 and then 3 cells.
							int size = checkMultipleDayEvent(event);
							if (!event.allDay && size >= 2)
								size++;
							
							// For example size 10 with 3 cells in the first row gives ceil(7 / 7)
							// + 1 = 2 parts.
							int count  = (int) Math.ceil((size - drawInFirstWeek) / 7f) + 1;

							for (int i = 0; i < count; i++) {

								// Each part is a clone drawn as all-day, and instanceID + 100001 +
								// i gives each part its own _eventsInBucket key.
								ESCalendarEvent multiEvent = event.clone();
								multiEvent.instanceID = event.instanceID;
								multiEvent.allDay = true;
								multiEvent.originalEventID = event.instanceID + 100001 + i;
								
								if (!_originalEvents.contains(event))
									_originalEvents.add(event);

								// cal is shared by the iterations: each part ends where cal stops,
								// and the next part starts there.
								if (i == 0) {

									// first part ends where the row of its first week ends
									cal.setTime(multiEvent.startTime);
									cal.set(Calendar.DATE, dayNumber + drawInFirstWeek);
									
									multiEvent.endTime = cal.getTime();

								} else {

									multiEvent.startTime = cal.getTime();

									// Days still left in the event; a part covers at most 7 of
									// them, one full row.
									int diff = getDifferenceInDays(cal.getTime(), event.endTime);
									
									// if endtime of multi day event is bigger then 7 it should span a whole week
									if (diff > 7) {

										cal.add(Calendar.DATE, 7);

									} else {

										cal.add(Calendar.DATE, diff);
									}

									// if event not all day: +1 for the day of the event spanning
									if (!event.allDay) {
										
										// Timed events take one more day and start it at midnight,
										// as their last day is only partly covered.
										cal.add(Calendar.DATE, 1);
										cal.set(Calendar.HOUR_OF_DAY, 0);
									}

									multiEvent.endTime = cal.getTime();
								}
								
								// force makes every part get bucket handling, though parts of one
								// event share an instanceID.
								addToBucket(multiEvent, checkOverlap(multiEvent, events), true);
							}

						} else if (overlapsMonth) {
							
							// Reached for events whose end month is later than their start month;
							// drawInFirstWeek gives the cells left in the first row, or -1.
							int drawn = drawInFirstWeek(event);
							
							Calendar startCal = DateFactory.getCalendarInstance();
							startCal.setTime(event.startTime);

							Calendar eventEndCal = DateFactory.getCalendarInstance();
							eventEndCal.setTime(event.endTime);

							boolean prevMonth = isPreviousMonth(startCal);
							boolean nextMonth = isNextMonth(eventEndCal);
							
							// diff becomes the event's days inside this month: all of them, up to
							// the end day, or from the start day to the month end, as 30 - 25 + 1
							// = 6 for a start on the 25th.
							int diff;
							if (prevMonth) {
								if (nextMonth)
									diff = _calendar.getActualMaximum(Calendar.DATE);
								else
									diff = eventEndCal.get(Calendar.DAY_OF_MONTH);
							} else
								diff = _calendar.getActualMaximum(Calendar.DATE) - startCal.get(Calendar.DAY_OF_MONTH) + 1;
							
							if (!event.allDay && diff >= 2)
								diff++;
							// Same part count as above; with diff 6 and drawn 3 it is ceil(3 / 7)
							// + 1 = 2.
							diff = (int) Math.ceil((diff - drawn) / 7f) + 1;

							for (int i = 0; i < diff; i++) {

								ESCalendarEvent multiEvent = event.clone();
								multiEvent.instanceID = event.instanceID;
								multiEvent.allDay = true;
								multiEvent.originalEventID = event.instanceID + 200001 + i;
								
								if (!_originalEvents.contains(event))
									_originalEvents.add(event);

								if (i == 0) {

									// A part from an earlier month is cut to begin on the 1st of
									// the shown month, keeping its time of day.
									if (prevMonth) {
										
										cal.set(Calendar.YEAR, _calendar.get(Calendar.YEAR));
										cal.set(Calendar.MONTH, _calendar.get(Calendar.MONTH));
										cal.set(Calendar.DAY_OF_MONTH, 1);
										multiEvent.startTime = cal.getTime();
									} else
										multiEvent.startTime = cal.getTime();
									
									cal.add(Calendar.DATE, drawn);
									multiEvent.endTime = cal.getTime();

								} else {

									multiEvent.startTime = cal.getTime();

									int diff2 = getDifferenceInDays(cal.getTime(), event.endTime);
									
									// if endtime of multi day event is bigger then 7 it should span a whole week
									if (diff2 > 7)
										cal.add(Calendar.DATE, 7);

									else {
										
										cal.add(Calendar.DATE, diff2);
										
										// if event not all day: +1 for the day of the event spanning
										if (!event.allDay) {
											
											cal.add(Calendar.DATE, 1);
											cal.set(Calendar.HOUR_OF_DAY, 0);
										}
									}
									
									// A part running into the next month is cut back: day max + 1
									// of its start month rolls to 00:00 on the 1st of the next
									// month.
									if (isNextMonth(cal)) {
										
										cal.setTime(multiEvent.startTime);
										cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE) + 1);
									}

									multiEvent.endTime = cal.getTime();
								}

								addToBucket(multiEvent, checkOverlap(multiEvent, events), true);
							}
							
						} else
							addToBucket(event, overlaps, false);

					} else {

						// Index -1 appends, so timed events keep the order of the query result.
						addToEventHash(event, dayNumber, -1);
					}
				}
				
				if (_allBuckets.size() > 0)
					setBucketIndexes();
				
				// Second pass: each bucket event is written into every day it covers, at the slot
				// found by setBucketIndexes.
				for (BucketModel bucket : _allBuckets) {

					for (ESCalendarEvent event : bucket.events) {

						Calendar cal = DateFactory.getCalendarInstance();
						cal.setTime(event.startTime);
						
						Integer dayNumber = new Integer(cal.get(Calendar.DAY_OF_MONTH));

						int length = checkMultipleDayEvent(event);
						if (!event.allDay && length >= 2)
							length++;

						for (int i = 0; i < length; i++) {

							int id = event.instanceID;
							if (event.isClone)
								id = event.originalEventID;
							
							int[] eventsInBucket = _eventsInBucket.get(id);

							// Parts starting in an earlier month count days from the 1st and stop
							// at the end day; an all-day end is at midnight of the next day, hence
							// the minus one.
							if (isPreviousMonth(cal)) {

								int dayNumber2 = i + 1;

								Calendar newEndCal = DateFactory.getCalendarInstance();
								newEndCal.setTime(event.endTime);
								
								if (event.allDay)
									newEndCal.add(Calendar.DATE, -1);
								
								if (dayNumber2 <= newEndCal.get(Calendar.DAY_OF_MONTH))
									addToEventHash(event, dayNumber2, eventsInBucket[0]);
								
							} else
								addToEventHash(event, dayNumber + i, eventsInBucket[0]);
						}
					}
				}

				// Still on the worker thread: the views are built here, and only their adding is
				// posted to the UI thread.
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
		};

		// Set before the thread starts, so a reload arriving at once already sees the running
		// fill.
		_filling = true;
		t.start();
	}
	
	// Compares year and month, so an event running from December into January returns true.
	public boolean eventOverlapsMonth(ESCalendarEvent event) {
		
		Calendar cal = DateFactory.getCalendarInstance();
		cal.setTime(event.startTime);

		Calendar eCal = DateFactory.getCalendarInstance();
		eCal.setTime(event.endTime);
		
		// Year * 12 + month gives one running month number; December of year Y is 12Y + 11,
		// January of Y + 1 is 12Y + 12.
		if (eCal.get(Calendar.YEAR) * 12 + eCal.get(Calendar.MONTH) > cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH))
			return true;
		
		return false;
	}
	
	// Like eventOverlapsMonth, year and month are compared.
	public boolean isPreviousMonth(Calendar cal) {
		
		if (cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH) < _calendar.get(Calendar.YEAR) * 12 + _calendar.get(Calendar.MONTH))
			return true;
		
		return false;
	}
	
	// True for any month after the shown one, across year ends too.
	public boolean isNextMonth(Calendar cal) {
		
		if (cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH) > _calendar.get(Calendar.YEAR) * 12 + _calendar.get(Calendar.MONTH))
			return true;
		
		return false;
	}
	
	// Runs only for an event not yet in _eventsInBucket unless force is set; it joins the bucket
	// found by checkBucket or opens a new one through makeBucket.
	public void addToBucket(ESCalendarEvent event, ArrayList<ESCalendarEvent> overlaps, boolean force) {
		
		int id = event.instanceID;
		if (event.isClone)
			id = event.originalEventID;
		
		if (!_eventsInBucket.containsKey(id) || force) {
			
			BucketModel bucket = checkBucket(event);
			
			if (bucket == null)
				makeBucket(event, overlaps, force);
			else {
				
				// A placeholder entry; setBucketIndexesForBucket later writes the slot and bucket
				// index into [0] and [1].
				int[] arr = {-1, -1, 1};
				putInEventsBucketHash(event, arr);
				
			    int startDayNumber = Integer.parseInt(DateFactory.getDateFormattedString(event.startTime, "d"));
				int endDayNumber = Integer.parseInt(DateFactory.getDateFormattedString(event.endTime, "d"));
				
				if (event.allDay)
					endDayNumber = endDayNumber - 1; // allevents are at 00:00 the next day. That's why we subtract one
			    
			    // A short event counts only on its start day, so it widens the bucket by one day
			    // at most.
			    if (!event.isDurationLongerThen24Hours())
			    	endDayNumber = startDayNumber;
			    
			    // The bucket's day range grows to cover the event; a 5 to 7 bucket joined by a 6
			    // to 9 event becomes 5 to 9.
			    if (startDayNumber < bucket.startDay)
			    	bucket.startDay = startDayNumber;
			    if (endDayNumber > bucket.endDay)
			    	bucket.endDay = endDayNumber;
			    
			    bucket.events.add(event);
			}
		}
	}
	
	// Index -1 appends; any other index pads the list with empty events up to that slot and
	// inserts there, so an empty list with index 2 becomes two fillers then the event.
	public void addToEventHash(ESCalendarEvent event, int dayNumber, int index) {
		
		if (!_eventsHash.containsKey(dayNumber))
			_eventsHash.put(dayNumber, new ArrayList<ESCalendarEvent>());

		ArrayList<ESCalendarEvent> getArray = _eventsHash.get(dayNumber);
		
		// Repeats of an equal event on one day are skipped, so a part reaching a day twice is
		// placed once.
		if (!getArray.contains(event)) {

			if (index != -1) {

				int arrSize = getArray.size();
				if (arrSize > 0) {

					if (arrSize < index) {

						for (int i = arrSize; i < index; i++) {

							ESCalendarEvent newEvent = new ESCalendarEvent();
							getArray.add(newEvent);
						}
					}
				} else
					for (int i = arrSize; i < index; i++) {

						ESCalendarEvent newEvent = new ESCalendarEvent();
						getArray.add(newEvent);
					}

				// If the list is already longer than the index, later entries move one slot down.
				getArray.add(index, event);

			} else {

				getArray.add(event);
			}
		}
	}

	// Lists the event first, then each other instance shown as all-day whose start has the same
	// WEEK_OF_MONTH value and whose time range overlaps it.
	public ArrayList<ESCalendarEvent> checkOverlap(ESCalendarEvent originalEvent, ArrayList<ESCalendarEvent> events) {

		ArrayList<ESCalendarEvent> overlaps = new ArrayList<ESCalendarEvent>();
		overlaps.add(originalEvent);
		
		Calendar originalCal = DateFactory.getCalendarInstance();
		originalCal.setTime(originalEvent.startTime);
		
		for (ESCalendarEvent _event : events) {
			
			if (_event.instanceID != originalEvent.instanceID) {
				
				Calendar _eventCal = DateFactory.getCalendarInstance();
				_eventCal.setTime(_event.startTime);
				
				if (originalCal.get(Calendar.WEEK_OF_MONTH) == _eventCal.get(Calendar.WEEK_OF_MONTH) && _event.showAsAllDay()) {
					
					// Both tests are strict, so an event ending at 00:00 on the 5th and one
					// starting then do not overlap.
					boolean morethanstart = originalEvent.startTime.before(_event.endTime);
					boolean lessthanend = originalEvent.endTime.after(_event.startTime);
					
					if (morethanstart && lessthanend)
						overlaps.add(_event);
				}
			}
		}
		
		return overlaps;
	}
	
	// The new bucket spans the days of the event and of its kept overlaps; others are held back by
	// the rules below.
	public BucketModel makeBucket(ESCalendarEvent event, ArrayList<ESCalendarEvent> overlapEvents, boolean force) {
		
	    int earliest = Integer.parseInt(DateFactory.getDateFormattedString(event.startTime, "d"));
	    int latest = Integer.parseInt(DateFactory.getDateFormattedString(event.endTime, "d"));
	    
	    if (event.allDay)
	    	latest = latest - 1;
	    
	    if (!event.isDurationLongerThen24Hours())
	    	latest = earliest;
		
		int[] arr;
		ArrayList<ESCalendarEvent> toBeDeleted = new ArrayList<ESCalendarEvent>();
		
		for (ESCalendarEvent esEvent : overlapEvents) {
			
			boolean next_month = eventOverlapsMonth(esEvent);
			
			// overlapping events that go over 2 months goes wrong.. so they wont be added to the bucket
			if (!event.equals(esEvent) && next_month) {
				
				toBeDeleted.add(esEvent);
				continue;
			}
			
			// events which use drawagain will be added later, so won't be added to the bucket. Therefore we add them to toBeDeleted
			if (drawAgain(esEvent) != -1) {
				
				toBeDeleted.add(esEvent);
				continue;
			}
			
		    int dayNumber1 = Integer.parseInt(DateFactory.getDateFormattedString(esEvent.startTime, "d"));
		    int dayNumber2 = Integer.parseInt(DateFactory.getDateFormattedString(esEvent.endTime, "d"));
		    
		    if (esEvent.allDay)
		    	dayNumber2 = dayNumber2 - 1; // allevents are at 00:00 the next day. That's why we subtract one
		    
		    if (!event.isDurationLongerThen24Hours())
		    	dayNumber2 = dayNumber1;
		    
		    if (dayNumber1 < earliest)
		    	earliest = dayNumber1;
		    if (dayNumber2 > latest)
		    	latest = dayNumber2;
			
			arr = new int[3];
			arr[0] = -1;
			arr[1] = -1;
			
			// Each kept event gets a placeholder entry, which marks it as handled for later
			// addToBucket calls.
			putInEventsBucketHash(esEvent, arr);
		}
		
		// The same list object as overlapEvents, so the removals below also change the caller's
		// list.
		ArrayList<ESCalendarEvent> toBeAddedToBucket = overlapEvents;
		
		// if there are events to be removed, remove them
		if (toBeDeleted.size() > 0)
			for (ESCalendarEvent deleteEvent : toBeDeleted)
				toBeAddedToBucket.remove(deleteEvent);
		
		BucketModel newBucket = new BucketModel(earliest, latest, toBeAddedToBucket);
		_allBuckets.add(newBucket);

		return newBucket;
	}
	
	// Returns the last bucket whose day range meets the event's days, or null when none does.
	public BucketModel checkBucket(ESCalendarEvent event) {
			
		int dayNumber1 = Integer.parseInt(DateFactory.getDateFormattedString(event.startTime, "d"));
	    int dayNumber2 = Integer.parseInt(DateFactory.getDateFormattedString(event.endTime, "d"));
		
	    if (!event.isDurationLongerThen24Hours())
	    	dayNumber2 = dayNumber1;
	    
	    Calendar endCal = DateFactory.getCalendarInstance();
	    endCal.setTime(event.endTime);
	    
	    // For an event ending one month after the shown month, the end is held at this month's
	    // last day.
	    if (isNextMonth(endCal)) {
	    	endCal.add(Calendar.MONTH, -1);
	    	dayNumber2 = endCal.getActualMaximum(Calendar.DAY_OF_MONTH);
	    }

		BucketModel foundBucket = null;
		for (BucketModel bucket : _allBuckets) {
			
			// Two ranges meet when each starts no later than the other ends; the event 7 to 8
			// meets the bucket 5 to 7.
			boolean binarySearch = dayNumber1 <= bucket.endDay;
			boolean binarySearch2 = dayNumber2 >= bucket.startDay;
			
			if (binarySearch && binarySearch2)
				foundBucket = bucket;
		}
		
		return foundBucket;
	}
	
	// Bucket index is the position in _allBuckets; an exception is logged and leaves the remaining
	// buckets unnumbered.
	public void setBucketIndexes() {
		
		try {

			int bucketIndex = 0;
			for (BucketModel bucket : _allBuckets) {

				setBucketIndexesForBucket(bucket, bucketIndex);

				bucketIndex++;
			}

		} catch (Exception e) {

			Log.e("weekcal", "setBucketIndexes.exception: " + e.toString());
		}
	}

	// The slot of an event counts the bucket events that take a row above it; the largest slot
	// plus one becomes the bucket's columnCount.
	public void setBucketIndexesForBucket(BucketModel bucket, int bucketIndex) {

		int highestColumnCount = 1;

		for (ESCalendarEvent event : bucket.events) {

		    int dayNumber1 = Integer.parseInt(DateFactory.getDateFormattedString(event.startTime, "d"));
		    int dayNumber2 = Integer.parseInt(DateFactory.getDateFormattedString(event.endTime, "d"));
		    
		    if (!event.isDurationLongerThen24Hours())
		    	dayNumber2 = dayNumber1;
			
			ArrayList<ESCalendarEvent> events = (ArrayList<ESCalendarEvent>) bucket.events.clone();

			int id = event.instanceID;
			if (event.isClone)
				id = event.originalEventID;
			
			int[] eventsInBucket = _eventsInBucket.get(id);

			int index = 0;
			// In a bucket covering a single day each event keeps slot 0.
			if (bucket.startDay != bucket.endDay) {

				for (int i = 0; i < events.size(); i++) {

					ESCalendarEvent esEvent = events.get(i);
					
				    int dayNumberStart = Integer.parseInt(DateFactory.getDateFormattedString(esEvent.startTime, "d"));
				    int dayNumberEnd = Integer.parseInt(DateFactory.getDateFormattedString(esEvent.endTime, "d"));
					
				    if (!esEvent.isDurationLongerThen24Hours() && esEvent.allDay) 
				    	dayNumberEnd = dayNumberStart;
				    
					// Parts of one event share an instanceID, so they never push each other down.
					if (event.instanceID != events.get(i).instanceID) {

						// Same start day: the longer event keeps the upper slot, so 5 to 8 gets
						// slot 0 and 5 to 6 gets slot 1.
						if (dayNumber1 == dayNumberStart) {

							index++;
							
							if (event.getDuration() > esEvent.getDuration())
								index--;

						} else if (dayNumber1 < dayNumberEnd) {

							index++;
							
							if (dayNumber1 < dayNumberStart)
								index--;
							
						} else if (dayNumber1 == dayNumberEnd) {
						
							index++;
						}
					}
				}
			}

			if (index + 1 > highestColumnCount)
				highestColumnCount = index + 1;

			eventsInBucket[0] = index; // index in bucket
			eventsInBucket[1] = bucketIndex; // index cached bucket
			
			putInEventsBucketHash(event, eventsInBucket);
		}
		
		bucket.columnCount = highestColumnCount;
	}
	
	// Clones are stored under originalEventID so each part keeps its own entry; a later put
	// replaces an earlier one.
	public void putInEventsBucketHash(ESCalendarEvent event, int[] arr) {
		
		if (event.isClone) {
			
			int id = event.originalEventID;
			_eventsInBucket.put(id, arr);
			
		} else {
			
			_eventsInBucket.put(event.instanceID, arr);
		}
	}

	// Whole days between the start and end midnights, rounded, or 1 for events no longer than 24
	// hours. For example, 3rd 10:00 to 6th 09:00 gives 3.
	public int checkMultipleDayEvent(ESCalendarEvent event) {

		Calendar startCal = DateFactory.getCalendarInstance();
		startCal.setTime(event.startTime);
		startCal.set(Calendar.HOUR_OF_DAY, 0);
		startCal.set(Calendar.MINUTE, 0);
		startCal.set(Calendar.SECOND, 0);
		startCal.set(Calendar.MILLISECOND, 0);

		Calendar endCal = DateFactory.getCalendarInstance();
		endCal.setTime(event.endTime);
		endCal.set(Calendar.HOUR_OF_DAY, 0);
		endCal.set(Calendar.MINUTE, 0);
		endCal.set(Calendar.SECOND, 0);
		endCal.set(Calendar.MILLISECOND, 0);

		long differenceMill = endCal.getTimeInMillis() - startCal.getTimeInMillis();
		int duration = 1;

		if (event.isDurationLongerThen24Hours()) {

			// Rounding to whole days absorbs a 23- or 25-hour day at a daylight-saving change.
			long diff = Math.round(differenceMill / 86400000.0);
			duration = (int) diff;
		}

		return duration;
	}

	// Difference of the two midnights in whole days, negative when the second date is earlier; 5th
	// 18:00 to 9th 01:00 gives 4.
	public int getDifferenceInDays(Date firstDate, Date secondDate) {

		Calendar firstCal = DateFactory.getCalendarInstance();
		firstCal.setTime(firstDate);
		firstCal.set(Calendar.HOUR_OF_DAY, 0);
		firstCal.set(Calendar.MINUTE, 0);
		firstCal.set(Calendar.SECOND, 0);
		firstCal.set(Calendar.MILLISECOND, 0);

		Calendar secondCal = DateFactory.getCalendarInstance();
		secondCal.setTime(secondDate);
		secondCal.set(Calendar.HOUR_OF_DAY, 0);
		secondCal.set(Calendar.MINUTE, 0);
		secondCal.set(Calendar.SECOND, 0);
		secondCal.set(Calendar.MILLISECOND, 0);

		long diff = Math.round((secondCal.getTimeInMillis() - firstCal.getTimeInMillis()) / (1000.0 * 60 * 60 * 24));
	
		return (int) diff;
	}

	// Runs on the fill thread: for each day it finds the cell position and the row's scroll
	// layout, builds views there and posts each addView to the UI thread.
	public void placeEventsForMonth() {

		Iterator<Map.Entry<Integer, ArrayList<ESCalendarEvent>>> entries = _eventsHash.entrySet().iterator();
		while (entries.hasNext()) {

			Map.Entry<Integer, ArrayList<ESCalendarEvent>> entry = entries.next();
			Integer dayNumber = (Integer) entry.getKey();
			int index = monthFrameLayout.getIndexByDayNumber(dayNumber);
			int rowNumber = monthFrameLayout.getRowNumberByIndex(index);
			int[] pos = monthFrameLayout.getPos(index);
			// Rows are numbered from 1 here, hence the minus one for the layout list.
			final FrameLayout scrollLayoutForDay = monthFrameLayout.getScrollViewLayout(rowNumber - 1);
			
			int i = 0;
			// lastY stacks entries by their real heights, so a filler slot still reserves space
			// under a bar drawn from an earlier day.
			int lastY = 0;

			for (final ESCalendarEvent event : entry.getValue()) {				
				
				// Timed events become single-line text rows in the event's colour.
				if (!event.allDay && !event.showAsAllDay()) {
					
					final TextView eventText = new TextView(_activity);
					eventText.setTextColor(ColorFactory.getColorForEvent(event));
					eventText.setTextSize(TypedValue.COMPLEX_UNIT_PX, _activity.getResources().getDimensionPixelSize(R.dimen.weekviewtimesize));
					eventText.setSingleLine();
					eventText.setPadding(0, 0, 4, 0);
	
					final ESCalendarEvent _event = event;

					View.OnTouchListener otl = new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {

							switch (event.getAction()) {

							case MotionEvent.ACTION_UP:
								
								// A touch on an event without a calendar is logged and ignored;
								// every touch is consumed because true is returned.
								if (_event.calendar == null) {
									
									Log.e("weekcal", "_event.cal == null: " + ((TextView)v).getText() + ", v: " + v);
									break;
								}
								
								onTouchEvent(v, event, _event);
								break;
							}
							
							return true;
						}
					};
					
					eventText.setOnTouchListener(otl);
					
					// Row height is the text size plus 8 pixels.
					int textSize = (int) eventText.getTextSize() + 4;
					textSize = textSize + 4;
					
					android.widget.FrameLayout.LayoutParams params;
					if (Build.VERSION.SDK_INT > 11) {

						params = new android.widget.FrameLayout.LayoutParams(monthFrameLayout.columnWidth - 1, textSize);

					} else {

						params = new android.widget.FrameLayout.LayoutParams(monthFrameLayout.columnWidth - 1, textSize, Gravity.LEFT);
					}

					int[] coordinates = getEventCoordinates(pos, i, textSize);
					// The left margin is the cell x plus 2 padding minus the layout's first x; the
					// top margin comes from lastY.
					params.setMargins(coordinates[0] - monthFrameLayout.firstX_, lastY, 2, 2);
					lastY = lastY + textSize;

					String foundEmoji = Emojis.getEmojiFromEvent(event);
					String etitle = event.title;
					if (foundEmoji != null) {

						Drawable _emojiDrawable = Emojis.getEmojiDrawable(foundEmoji);
						// The emoji image sits in a 1 to 13 dp box left of the text, and the title
						// is shown without the emoji.
						_emojiDrawable.setBounds(new Rect(DisplayUtils.dpToPx(1, _activity), 0, DisplayUtils.dpToPx(13, _activity),
								DisplayUtils.dpToPx(13, _activity)));
						eventText.setCompoundDrawables(_emojiDrawable, null, null, null);
						eventText.setCompoundDrawablePadding(5);

						etitle = Emojis.getEventTitleWithoutEmoji(event, foundEmoji);
					}

					eventText.setText(etitle);
					eventText.setLayoutParams(params);
					
					_eventTextsPerDay.add(eventText);
					
					((Activity) fragmentView.getContext()).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							
							if (scrollLayoutForDay != null)
								scrollLayoutForDay.addView(eventText);
						}
					});
					

				} else {
					
					// All-day entries and fillers: a bar is built only on the day a part starts,
					// or on the 1st for a part from an earlier month; other days only reserve its
					// height.
					int dayNumber2 = Integer.parseInt(DateFactory.getDateFormattedString(event.startTime, "d"));
					
				    int drawAgain = drawAgain(event);
				    
					Calendar inCal = DateFactory.getCalendarInstance();
					inCal.setTime(event.startTime);
					
					boolean previous = isPreviousMonth(inCal); 
					if (previous)
						dayNumber2 = 1; // 1st of the month
					
					TextView text = new TextView(_activity);
					text.setTextSize(TypedValue.COMPLEX_UNIT_PX, _activity.getResources().getDimensionPixelSize(R.dimen.weekviewtimesize));
					
					int vwHeight = (int) (text.getTextSize() + 10);
					
					if (dayNumber.intValue() == dayNumber2) {
						
						final MiniMonthEventView2 eventView = (MiniMonthEventView2) _inflater.inflate(R.layout.minimonth_event2,
								monthFrameLayout, false);

						eventView.minimonthview = this;
						eventView.setCalendarEvent(event);

						int width = monthFrameLayout.columnWidth;
						// Only days in the start row get width; a 4-day all-day event with
						// drawAgain 2 has 2 leftovers and spans 2 columns, and timed events add
						// one column.
						if (event.isDurationLongerThen24Hours()) {

							int dayCount = checkMultipleDayEvent(event);
							
							// days that are not drawn in this row
							int leftovers = 0;
							if (drawAgain != -1)
								leftovers = dayCount - drawAgain; 
							else if (previous)
								leftovers = dayCount - Integer.parseInt(DateFactory.getDateFormattedString(event.endTime, "d")) + 1;
							
							width = monthFrameLayout.columnWidth
									* (dayCount - leftovers + (event.allDay ? 0 : 1));
						}

						android.widget.FrameLayout.LayoutParams params;
						if (Build.VERSION.SDK_INT > 11) {

							// One pixel less than the span leaves a gap to the next cell.
							params = new android.widget.FrameLayout.LayoutParams(width - 1, vwHeight);

						} else {

							params = new android.widget.FrameLayout.LayoutParams(width - 1, vwHeight, Gravity.LEFT);
						}

						int[] coordinates = getEventCoordinates(pos, i, vwHeight);
						params.setMargins(coordinates[0] - monthFrameLayout.firstX_, lastY, 2, 2);

						eventView.setLayoutParams(params);
						
						_eventViewsPerDay.add(eventView);
						
						((Activity) fragmentView.getContext()).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								
								if (scrollLayoutForDay != null)
									scrollLayoutForDay.addView(eventView);
							}
						});
					}
					
					lastY = lastY + vwHeight;
				}
				
				i++;
			}
		}
	}
	
    // Returns the cells left in the start row when a same-month event, counted in cells with timed
    // ones one longer, needs more than that, otherwise -1; with value 8 and column 5 the amount is
    // 3.
    public int drawAgain(ESCalendarEvent event) {
    	
    	int returnInt = -1;
    	
		Calendar cal = DateFactory.getCalendarInstance();
		cal.setTime(event.startTime);
		
		Calendar newCal = DateFactory.getCalendarInstance();
		newCal.setTime(event.endTime);
		
		Integer dayNumber = new Integer(cal.get(Calendar.DAY_OF_MONTH));
		int drawNumber = checkMultipleDayEvent(event);
		
		if (!event.allDay)
			drawNumber = drawNumber + 1;
	
		if (drawNumber > 1) {
			
			// Only same-month events are split here; events crossing a month use drawInFirstWeek.
			if (newCal.get(Calendar.MONTH) == cal.get(Calendar.MONTH)) {

				if (event.allDay) // allevents are at 00:00 the next day. That's why we subtract one
					newCal.add(Calendar.DATE, -1);

				Calendar endOfMonth = (Calendar) _calendar.clone();
				endOfMonth.set(Calendar.DAY_OF_MONTH, endOfMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
				endOfMonth.set(Calendar.HOUR_OF_DAY, 23);
				endOfMonth.set(Calendar.MINUTE, 59);
				endOfMonth.set(Calendar.SECOND, 59);
				endOfMonth.set(Calendar.MILLISECOND, 59);
				
				int value = monthFrameLayout._days + 1;
				int index = monthFrameLayout.getIndexByDayNumber(dayNumber);
				
				// An end after the shown month makes the row's own column total the limit.
				if (newCal.after(endOfMonth)) {
					
					int rowNumber = monthFrameLayout.getRowNumberByIndex(index);
					value = monthFrameLayout.getTotalColumnsForRow(rowNumber, 5);
				}

				int amount = value - monthFrameLayout.getColumnNumberByIndex(index);

				if (drawNumber > amount)
					returnInt = amount;
			}
		}
		
		return returnInt;
    }

    // Like drawAgain without the same-month rule and without the extra timed day; an event from an
    // earlier month is measured from the 1st of the month after its start.
    public int drawInFirstWeek(ESCalendarEvent event) {
    	
    	int returnInt = -1;
    	
		Calendar cal = DateFactory.getCalendarInstance();
		cal.setTime(event.startTime);
		
		Calendar newCal = DateFactory.getCalendarInstance();
		newCal.setTime(event.endTime);
		
		boolean prevMonth = isPreviousMonth(cal);
		if (prevMonth) {
			
			cal.add(Calendar.MONTH, 1);
			cal.set(Calendar.DAY_OF_MONTH, 1);
		}
		
		Integer dayNumber = new Integer(cal.get(Calendar.DAY_OF_MONTH));
		int drawNumber = checkMultipleDayEvent(event);
	
		if (drawNumber > 1) {

			if (event.allDay) // allevents are at 00:00 the next day. That's why we subtract one
				newCal.add(Calendar.DATE, -1);

			Calendar endOfMonth = (Calendar) _calendar.clone();
			endOfMonth.set(Calendar.DAY_OF_MONTH, endOfMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
			endOfMonth.set(Calendar.HOUR_OF_DAY, 23);
			endOfMonth.set(Calendar.MINUTE, 59);
			endOfMonth.set(Calendar.SECOND, 59);
			endOfMonth.set(Calendar.MILLISECOND, 59);
			
			int value = monthFrameLayout._days + 1;
			int index = monthFrameLayout.getIndexByDayNumber(dayNumber);
			
			if (newCal.after(endOfMonth)) {
				
				int rowNumber = monthFrameLayout.getRowNumberByIndex(index);
				value = monthFrameLayout.getTotalColumnsForRow(rowNumber, 5);
			}
			
			int amount = value - monthFrameLayout.getColumnNumberByIndex(index);

			if (drawNumber > amount)
				returnInt = amount;
		}
		
		return returnInt;
    }
    
	// Cell position plus 2 pixels padding, with y one neededHeight per index lower; pos (100, 40),
	// index 2 and height 20 give (102, 82).
	public int[] getEventCoordinates(int[] pos, int index, int neededHeight) {
		
		int[] coor = new int[2];
		
		int padding_left = 2;
		int padding_top = 2;
		
		coor[0] = pos[0];
		coor[1] = pos[1] + (index * neededHeight);
		
		coor[0] += padding_left;
		coor[1] += padding_top;
		
		return coor;
	}
	
	// Day of the last reload event's start, or of the pager's begin calendar when none was given.
	public int getDayPositionFromInstance() {

		int day = 0;

		// Cloned so setting a reload time leaves the shared begin calendar alone.
		Calendar cal = (Calendar) Globals.viewPagerBeginCalendar.clone();

		if (_eventReload != null) {

			cal.setTime(_eventReload.startTime);
			day = cal.get(Calendar.DAY_OF_MONTH);
		
		} else {

			day = cal.get(Calendar.DAY_OF_MONTH);
		}
		
		return day;
	}
	
	private void _changeDateByCalendarView(Calendar cal) {
		
		
	}
	
    @Override
    public void onDestroy() 
    {
    	// Stops a pending new-event popup from opening after the fragment is destroyed.
    	if (_newEventPopupTimer != null)
    		_newEventPopupTimer.cancel();
    	
    	_newEventPopupTimer = null;
        
    	super.onDestroy();
    }
	
	// On finger up, opens the event popup for the touched event; the popup is made once and
	// reused.
	public void onTouchEvent(View e, MotionEvent ev, ESCalendarEvent esEvent) {

		ESCalendarEvent eventToUse = esEvent;
		
		if (ev.getAction() == MotionEvent.ACTION_UP) {

			if (_popup == null) {

				_popup = new EventPopup(_activity);
				_popup.setOnEventPopupListener(_eventPopupListener);
			}

			// split multi-day parts point back to their original event
			if (e instanceof MiniMonthEventView)
				if (eventToUse.id == 0) {
					
					for (ESCalendarEvent originalEvent : _originalEvents) {
						
						if (originalEvent.instanceID == esEvent.instanceID) {
							
							eventToUse = originalEvent;
							break;
						}
					}
				}

			_popup.setCalendarEvent(eventToUse);
			_popup.show(e, Popup.MIN_Y);
		}
	}
}
