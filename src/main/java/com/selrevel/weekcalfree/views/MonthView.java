/*
 * Shows one month as a grid fragment in a pager, marks each day that has calendar events with
 * small coloured dots, and then swaps a day list fragment into its view. onCreateView offsets a
 * clone of the pager's start calendar by the page position and builds the grid. On the grid's
 * first layout pass it starts _fillData, which uses a background thread to bucket the month's
 * events by day number into _eventsHash. placeEventsForMonth then posts one dot view per event and
 * day to the UI thread. totalEventAmount counts the dots still to be added, and when it reaches
 * zero, or no day has events, the list for the chosen day is loaded. reloadData clears and
 * refills, waiting through _filling and _reloadPending while a fill runs.
 */
package com.selrevel.weekcalfree.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.InputActivity;
import com.selrevel.weekcalfree.events.CalendarViewListener;
import com.selrevel.weekcalfree.events.EventPopupListener;
import com.selrevel.weekcalfree.events.ListViewListener;
import com.selrevel.weekcalfree.events.MonthViewListener;
import com.selrevel.weekcalfree.factories.ColorFactory;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.helpers.Cache;
import com.selrevel.weekcalfree.helpers.DateFormatter;
import com.selrevel.weekcalfree.helpers.DateHelper;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.PreferenceHelper;
import com.selrevel.weekcalfree.interfaces.ViewInterface;
import com.selrevel.weekcalfree.layouts.Popup;
import com.selrevel.weekcalfree.widgets.EventColorView;
import com.selrevel.weekcalfree.widgets.monthview.MonthViewFrameLayout;
import com.telnetro.events.UITimerEvent;
import com.telnetro.providers.calendars.ESCalendarEvent;
import com.telnetro.utils.UITimer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressLint({"ValidFragment", "UseSparseArrays", "UseValueOf" })
public class MonthView extends Fragment implements ViewInterface {

	// Day of month the new-event popup was opened for; onPopupClicked uses it as the start day of
	// the new event.
	private int                                      _newEventDay;
	// When false, onCreateView returns the inflated layout without setting up the calendar, grid,
	// listeners or data.
	private boolean                                  _createView            = true;
	private Activity                                 _activity;
	private Resources                                _res;
	private Calendar                                 _calendar;
	private MonthViewFrameLayout                     monthFrameLayout;
	private Popup                                 _smallPopup            = null;
	// Maps a day number of this month to the events drawn on that day; a multi-day event appears
	// once under each day it covers.
	private HashMap<Integer, ArrayList<ESCalendarEvent>> _eventsHash;
	private View                                     fragmentView;
	private EventPopupListener                       _eventPopupListener;
	// Every dot view added to the grid, kept so _clearData and onDestroyView can call
	// onDestroyView on each.
	private ArrayList<EventColorView>     _eventsPerDay;
	// Dots counted in by the fill but not yet added on the UI thread; each posted add decrements
	// it, and the add that brings it to zero loads the list view.
	private int                                      totalEventAmount       = 0;
	private UITimer                               _newEventPopupTimer;
	// Months to add to Globals.viewPagerBeginCalendar to get this page's month.
	private int                                      _position;
	// Event passed to reloadData; while set, the list opens on its start date, and a successful
	// loadListView clears it.
	private ESCalendarEvent                    _eventReload           = null;
	// Value last reported by onNewIndexSelected; reloadData uses it as the day of month when it is
	// positive.
	public int                                     indexSelected;
	// loadListView does nothing until this is set, which happens only once the dots are all added
	// or none exist.
	public boolean                                   _showListView          = false;
	private ListViewListener                         _eventListener;

	/** A fill thread runs; a reload asked for meanwhile waits for its end. */
	private boolean _filling, _reloadPending;

	@Override
	public Calendar getBeginCalendar() {
		// Null unless onCreateView has run with content requested.
		return _calendar;
	}

	// Leaves _createView true and _position zero, so the page shows the pager's start month.
	public MonthView() {}

	public MonthView(int position, boolean createView) {
		this._createView = createView;
		this._position = position;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.monthview, container, false);
		setRetainInstance(true);

		// no content requested, return the bare layout
		if (!_createView) { return fragmentView; }

		_activity = getActivity();
		_res = getResources();

		Globals.orientation = getResources().getConfiguration().orientation;

		_eventsPerDay = new ArrayList<EventColorView>();
		_eventsHash = new HashMap<Integer, ArrayList<ESCalendarEvent>>();

		// Cloned so that adding the page offset leaves the shared pager calendar unchanged;
		// position 2 from March gives May.
		_calendar = (Calendar) Globals.viewPagerBeginCalendar.clone();
		_calendar.add(Calendar.MONTH, _position);

		monthFrameLayout = (MonthViewFrameLayout) fragmentView.findViewById(R.id.monthFrameLayout);
		monthFrameLayout.setCalendar(_calendar);
		monthFrameLayout.eventListener = new CalendarViewListener() {
			@Override
			public void onCalendarViewDaySelected(Calendar calendar) {
				_changeDateByCalendarView(calendar);
			}
		};
		monthFrameLayout.draw();

		// Dot positions are read from the grid's column width and cell positions, so the fill
		// starts from the first layout pass; numTimes keeps later passes from filling again.
		monthFrameLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					int numTimes = 0;

					@Override
					public void onGlobalLayout() {
						if (numTimes == 0) {
							_fillData();
						}
						numTimes++;
					}
				});

		monthFrameLayout.listener = new MonthViewListener() {
			@Override
			public void onCreateNewEvent(final int dayNumber, final int index) {
				// _newEventPopupTimer is kept so onDestroyView can cancel a popup still pending after 10 ms.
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

						_newEventDay = dayNumber;

						// Cells carry the tag "txt_" plus their grid index, so the popup points at
						// the label of the tapped cell.
						TextView txt = (TextView) monthFrameLayout.findViewWithTag("txt_" + index);
						_smallPopup.show(txt, 50);
					}
				}, 10);
			}

			@Override
			public void onNewIndexSelected(final int selected) {
				indexSelected = selected;
			}
		};

		_eventPopupListener = new EventPopupListener() {
			@Override
			public void onPopupClicked(Popup popup) {
				Globals.mainActivity.pager.setPagingEnabled(true);

				Intent intent = new Intent(fragmentView.getContext(),
						InputActivity.class);

				// The clone keeps _calendar's day unchanged and keeps its time of day; the end is
				// the start plus the default duration in minutes, so 60 gives 3,600,000 ms later.
				Calendar cal = (Calendar) _calendar.clone();
				cal.set(Calendar.DAY_OF_MONTH, _newEventDay);
				intent.putExtra("starttime", cal.getTimeInMillis());
				long mins = (PreferenceHelper.getDefaultEventDuration() * 1000 * 60);
				intent.putExtra("endtime", cal.getTimeInMillis() + mins);

				startActivity(intent);

				popup.dismiss();
			}

			@Override
			public void onPopupDismissed(Popup popup) {
				Globals.mainActivity.pager.setPagingEnabled(true);
			}
		};

		Log.i("weekcal", "First Load MonthView: " + indexSelected);
		return fragmentView;
	}

	@Override
	public void reloadData(ESCalendarEvent event) {
		// A null event keeps any event stored by an earlier call, so a deferred reloadData(null)
		// still opens the list on it.
		if (event != null) {
			_eventReload = event;
		}
		// A running fill would have its lists cleared under it, so the reload waits for its end.
		if (_filling) {
			_reloadPending = true;
			return;
		}

		if (indexSelected > 0) {
			_calendar.set(Calendar.DAY_OF_MONTH, indexSelected);
		}

		// Cleared before the fill, or the new dots and hash entries would be added on top of the
		// old ones.
		_clearData();
		_fillData();
	}

	private void _clearData() {
		if (_eventsPerDay != null) {
			for (EventColorView eventColorView : _eventsPerDay) {
				eventColorView.onDestroyView();
			}

			_eventsPerDay.clear();
			_eventsHash.clear();
		}
	}

	private void _fillData() {
		_filling = true;
		new Thread() {
			public void run() {
				// parse start
				Calendar beginCal = (Calendar) _calendar.clone();
				beginCal.set(Calendar.DAY_OF_MONTH, 1);
				beginCal.set(Calendar.HOUR_OF_DAY, 0);
				beginCal.set(Calendar.MINUTE, 0);
				beginCal.set(Calendar.SECOND, 0);

				// parse end date
				Calendar endCal = (Calendar) _calendar.clone();
				endCal.set(Calendar.DAY_OF_MONTH,
						endCal.getActualMaximum(Calendar.DAY_OF_MONTH) + 1);
				endCal.set(Calendar.HOUR_OF_DAY, 0);
				endCal.set(Calendar.MINUTE, 0);
				endCal.set(Calendar.SECOND, 0);

				DateFormatter df = new DateFormatter("MMMM");
				Log.i("weekcal", "start calendar: " + df.format(_calendar.getTime()));

				// Events starting before this month are kept below only when they run past 24
				// hours, and are then placed from day 1.
				ArrayList<ESCalendarEvent> events = Cache.calendars
						.getCalendarEventsBetweenWithPrevMonth(beginCal, endCal);

				for (ESCalendarEvent event : events) {
					Calendar cal = DateFactory.getCalendarInstance();
					cal.setTime(event.startTime);

					Calendar calEnd = DateFactory.getCalendarInstance();
					calEnd.setTime(event.endTime);

					// the day number of this event
					Integer dayNumber = new Integer(cal.get(Calendar.DAY_OF_MONTH));

					if (isPreviousMonth(cal) && !event.isDurationLongerThen24Hours()) {
						continue;
					} else if (isPreviousMonth(cal)) {
						dayNumber = 1;
					}

					// size is the number of days the event covers inside this month, so a 3-day
					// event starting on the 5th is listed under 5, 6 and 7 and adds 3 to
					// totalEventAmount.
					int size = checkMultipleDayEvent(event, true);

					for (int i = 0; i < size; i++) {
						totalEventAmount++;

						if (!_eventsHash.containsKey(dayNumber + i)) {
							_eventsHash.put(dayNumber + i, new ArrayList<ESCalendarEvent>());
						}
						_eventsHash.get(dayNumber + i).add(event);
					}
				}

				placeEventsForMonth();

				// Posted after the dots: a month without events places none, so its list is loaded
				// here, and a reload asked for while this ran clears the dots too.
				final boolean noDots = _eventsHash.isEmpty();
				((Activity) fragmentView.getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (noDots) {
							_showListView = true;
							gridFinishedLoadListView();
						}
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

	// Months are compared as year*12 + month, so a year change orders correctly: December of year
	// Y gives 12Y+11, below January of Y+1 at 12Y+12.
	public boolean isPreviousMonth(Calendar cal) {
		return cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH) < _calendar.get(Calendar.YEAR) * 12 + _calendar.get(Calendar.MONTH);
	}
	public boolean isThisMonth(Calendar cal) {
		return DateHelper.isSameMonth(cal, _calendar);
	}
	public boolean isNextMonth(Calendar cal) {
		return cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH) > _calendar.get(Calendar.YEAR) * 12 + _calendar.get(Calendar.MONTH);
	}

	// Counts the days an event covers, clipped to this month when thisMonth is true. The start is
	// floored to midnight, and the whole-day count is truncated from the millisecond span. A timed
	// event from the 5th 10:00 to the 7th 09:00 gets start 5th 00:00 and end 8th 00:00, which is 3
	// days.
	public int checkMultipleDayEvent(ESCalendarEvent event, boolean thisMonth) {
		Calendar start = DateFactory.getCalendarInstance();
		start.setTime(event.startTime);
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);

		Calendar end = DateFactory.getCalendarInstance();
		end.setTime(event.endTime);
		// An end exactly at midnight belongs to the day before, so it is pulled back 1 ms; a timed
		// event ending at 7th 00:00 then rounds up to 7th 00:00, not 8th.
		if (end.get(Calendar.HOUR_OF_DAY) == 0 && end.get(Calendar.MINUTE) == 0
				&& end.get(Calendar.SECOND) == 0
				&& end.get(Calendar.MILLISECOND) == 0) {
			end.add(Calendar.MILLISECOND, -1);
		}

		if (thisMonth) {
			// A start in an earlier month becomes 00:00 on the 1st of this month.
			if (isPreviousMonth(start)) {
				start.set(Calendar.YEAR, _calendar.get(Calendar.YEAR));
				start.set(Calendar.MONTH, _calendar.get(Calendar.MONTH));
				start.set(Calendar.DAY_OF_MONTH, 1);
				start.set(Calendar.HOUR_OF_DAY, 0);
				start.set(Calendar.MINUTE, 0);
				start.set(Calendar.SECOND, 0);
				start.set(Calendar.MILLISECOND, 0);
			}

			// An end in a later month becomes 00:00 on this month's last day.
			if (isNextMonth(end)) {
				end.set(Calendar.YEAR, _calendar.get(Calendar.YEAR));
				end.set(Calendar.MONTH, _calendar.get(Calendar.MONTH));
				end.set(Calendar.DAY_OF_MONTH,
						_calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
				end.set(Calendar.HOUR_OF_DAY, 0);
				end.set(Calendar.MINUTE, 0);
				end.set(Calendar.SECOND, 0);
				end.set(Calendar.MILLISECOND, 0);
				// A timed end is rounded up to the next midnight below, so only an all-day end
				// moves on to the next month's first midnight here.
				if (event.allDay) end.add(Calendar.DAY_OF_YEAR, 1);
			}
		}

		// A timed end moves to the midnight after its day, so the day it ends on counts in full.
		if (event.allDay == false) {
			end.add(Calendar.DAY_OF_MONTH, 1);
			end.set(Calendar.HOUR_OF_DAY, 0);
			end.set(Calendar.MINUTE, 0);
			end.set(Calendar.SECOND, 0);
			end.set(Calendar.MILLISECOND, 0);
		}

		// The clocks' change between the two is counted back in, so a day of 23 or 25 hours is
		// one day.
		long differenceMill = end.getTimeInMillis()
				- start.getTimeInMillis() + end.get(Calendar.DST_OFFSET) - start.get(Calendar.DST_OFFSET);

		long lduration = (long) (differenceMill / 86400000f);
		int duration = (int) lduration;

		return duration;
	}

	// Runs on the fill thread: it builds an 8x8 dot view per event per day and sets its margins
	// there, posting only the addView to the UI thread. The dots of one day are numbered 0, 1, …
	// in list order, and that number places them in rows inside the cell.
	public void placeEventsForMonth() {
		Iterator<Map.Entry<Integer, ArrayList<ESCalendarEvent>>> entries = _eventsHash
				.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<Integer, ArrayList<ESCalendarEvent>> entry = entries.next();
			Integer dayNumber = entry.getKey();

			int index = monthFrameLayout.getIndexByDayNumber(dayNumber);
			int[] pos = monthFrameLayout.getPos(index);

			int i = 0;

			for (ESCalendarEvent event : entry.getValue()) {
				final EventColorView eventImage = new EventColorView(_activity);
				eventImage.setColor(ColorFactory.getColorForEvent(event));

				FrameLayout.LayoutParams params;
				if (Build.VERSION.SDK_INT > 11) {
					params = new FrameLayout.LayoutParams(8,
							8);
				} else {
					params = new FrameLayout.LayoutParams(8,
							8, Gravity.LEFT);
				}

				// Tracked so _clearData and onDestroyView release this dot.
				_eventsPerDay.add(eventImage);

				int[] margins = getEventCoordinates(pos, i, 8);
				params.setMargins(margins[0], margins[1], 2, 2);
				eventImage
						.setLayoutParams(params);

				((Activity) fragmentView.getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						monthFrameLayout.addView(eventImage);

						// The add that brings the count to zero is the last dot, so it turns on
						// and loads the list view.
						totalEventAmount--;

						if (totalEventAmount == 0) {
							_showListView = true;
							gridFinishedLoadListView();
						}
					}
				});

				i++;
			}
		}
	}

	// Opens the list on _calendar's day for the pager's start month, and on the 1st for any other
	// month page.
	public void gridFinishedLoadListView() {
		Calendar clone = (Calendar) _calendar.clone();

		Calendar cal = Globals.viewPagerBeginCalendar;
		if (!DateHelper.isSameMonth(clone, cal)) {
			clone.set(Calendar.DAY_OF_MONTH, 1);
		}

		loadListView(clone);
	}

	// Lays dots left to right in rows of colMax per cell, each step size+space pixels, plus 2 px
	// padding. With columnWidth 100, usable is 96 and colMax is 96/11 = 8. Index 10 falls in row 1
	// (10 < 16), column 2, so x = pos[0]+24 and y = pos[1]+13. From index 5*colMax on, no row
	// matches, so row stays 0 and the dot goes on the first row at column index.
	public int[] getEventCoordinates(int[] pos, int index, int size) {
		int[] coor = new int[2];
		int space = 3;

		int row = 0;
		int usableWidth = monthFrameLayout.columnWidth - 4;
		int colMax = usableWidth / (size + space);

		int paddingLeft = 2;
		int paddingTop = 2;

		if (index >= colMax) {

			for (int i = 1; i < 6; i++) {
				if (index < i * colMax) {
					row = i - 1;
					break;
				}
			}

			int firstOfRow = (row * colMax);
			int xIndex = index - firstOfRow;

			coor[0] = pos[0] + ((size + space) * xIndex);
			coor[1] = pos[1] + ((size + space) * row);
		} else {
			coor[0] = pos[0] + ((size + space) * index);
			coor[1] = pos[1];
		}

		coor[0] = coor[0] + paddingLeft;
		coor[1] = coor[1] + paddingTop;

		return coor;
	}

	// Replaces the content of the container with fragmentView's id with a new day list.
	// dayPosition is the chosen day minus the day from getDayPositionFromInstance, taken before
	// the calendar moves to _eventReload's start; a chosen 12th against a 9th gives 3. If the
	// transaction throws, it is logged and _eventReload stays set.
	public void loadListView(Calendar calendar) {
		if (_showListView) {
			try {
				FragmentTransaction trans = getChildFragmentManager().beginTransaction();

				int dayPosition = calendar.get(Calendar.DAY_OF_MONTH)
						- getDayPositionFromInstance();

				if (_eventReload != null) {
					calendar.setTime(_eventReload.startTime);
				}

				ListViewFragment listFragment = new ListViewFragment(dayPosition, "Day View", false, (Calendar) calendar.clone());
				listFragment.eventListener = _eventListener;
				trans.replace(fragmentView.getId(), listFragment);

				trans.commit();

				_eventReload = null;
			} catch (Exception e) {
				Log.e("weekcal", "loadListView Exception: " + e.toString());
			}
		}
	}

	// Day of month of _eventReload's start if set, otherwise of the pager's start calendar; the
	// clone leaves the shared calendar unchanged.
	public int getDayPositionFromInstance()
	{
		Calendar cal = (Calendar) Globals.viewPagerBeginCalendar.clone();

		int day;
		if (_eventReload != null) {
			cal.setTime(_eventReload.startTime);
			day = cal.get(Calendar.DAY_OF_MONTH);
		} else {
			day = cal.get(Calendar.DAY_OF_MONTH);
		}

		return day;
	}

	// A day tapped in the grid loads the list for that day, once _showListView is set.
	private void _changeDateByCalendarView(Calendar calendar) {
		loadListView(calendar);
	}

	// Cancels a pending new-event popup and releases all dots; _eventsHash is also cleared, so a
	// later fill begins empty.
	@Override
	public void onDestroyView() {
		if (_newEventPopupTimer != null) {
			_newEventPopupTimer.cancel();
		}

		_newEventPopupTimer = null;

		if (_eventsPerDay != null) {
			for (EventColorView eventColorView : _eventsPerDay) {
				eventColorView.onDestroyView();
			}

			_eventsPerDay.clear();
			_eventsHash.clear();
		}

		super.onDestroyView();
	}
}
