/*
 * Shows calendar events in a ListView in one of two modes picked by the view name string: "List &
 * Search" lists events over a date window, loads more as the user scrolls to the end and filters
 * by title, while "Day View" shows one day's events under hour headers. onCreateView decides
 * whether to build anything at all, checkView sets the date window and adapter, and setAdapter
 * fetches from Cache.calendars on a worker thread and fills the adapter on the UI thread.
 * Scrolling, typing, the date picker's result and reloadData all refill the same adapter from the
 * shared range fields, and the search range comes from Globals.
 */
package com.selrevel.weekcalfree.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.DatePickerActivity;
import com.selrevel.weekcalfree.adapters.ListViewAdapter;
import com.selrevel.weekcalfree.adapters.ListViewDayAdapter;
import com.selrevel.weekcalfree.events.ListViewListener;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.helpers.Cache;
import com.selrevel.weekcalfree.helpers.DateHelper;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.interfaces.ListItemInterface;
import com.selrevel.weekcalfree.interfaces.ViewInterface;
import com.selrevel.weekcalfree.widgets.listview.ListViewHeader;
import com.selrevel.weekcalfree.widgets.listview.ListViewItem;
import com.telnetro.providers.calendars.ESCalendarEvent;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The lint check is silenced because of the constructors that take arguments; Android rebuilds a
 * fragment through its empty constructor, which leaves these fields at their defaults.
 */
@SuppressLint("ValidFragment")
public class ListViewFragment extends Fragment implements ViewInterface, AbsListView.OnScrollListener, TextWatcher, View.OnFocusChangeListener  {
	
	/**
	 * Compared with equals in several places; in checkView any value other than "List & Search" or
	 * "Day View" builds no adapter content.
	 */
	private String _currentView = "List & Search";
	private Boolean _showAllHours = true;
	private Activity _activity;
	/**
	 * In Day View this is the day offset from Globals.viewPagerBeginCalendar, and it is passed on
	 * to each ListViewItem; in onCreateView a value of 0 also allows setup.
	 */
	private int _position;
	/**
	 * When set, Day View shows this date and lists items without hour headers.
	 */
	private Calendar _monthCalendar = null;
	public ListViewListener eventListener = null;
	
	/**
	 * If set before onCreateView, Day View starts from this date instead of the pager date.
	 * checkView moves it forward one day, so afterwards it holds the next midnight.
	 */
	public Calendar calendar = null;
	
	private Calendar _beginCal;
	private Calendar _endCal;
	private Calendar _beginCalSearch;
	private Calendar _endCalSearch;
	
	private ListViewAdapter _adapter;
	private ListViewDayAdapter _dayAdapter;
	
	private ListView _listView;
	
	private EditText _searchTF;
	private ImageButton _calendarIcon;
	
	/**
	 * Written by onScroll on the UI thread and read by the loader thread in onScrollStateChanged.
	 */
	private int _lastInScreen = 0;
	private int _totalItemCount = 0;
	
	/**
	 * True while the search field holds text; it stops scroll loading and makes reloadData rerun
	 * the search.
	 */
	private Boolean _isSearching = false;
	private Boolean _fromDayView = false;
	
	/**
	 * Set only by the three-argument constructor; it turns on pager locking, scroll loading and
	 * the list branch of reloadData.
	 */
	private Boolean _fromListView = false;
	
	/**
	 * Adapter position selected after the first list load.
	 */
	private int scrollPosition = 0;
	
	private View fragmentView;

	public ListViewFragment() {}
	
	public ListViewFragment(int position, String currentView, Boolean showAllHours) {
		this._position = position;
		this._currentView = currentView;
		this._showAllHours = showAllHours;
		
		this._fromListView = true;
	}
	
	public ListViewFragment(int position, String currentView, Boolean showAllHours, Boolean fromDayView) {
		this._position = position;
		this._currentView = currentView;
		this._showAllHours = showAllHours;
		this._fromDayView = fromDayView;
	}

	public ListViewFragment(int position, String currentView, Boolean showAllHours, Calendar calendar) {
		this._position = position;
		this._currentView = currentView;
		this._monthCalendar = calendar;
		this._showAllHours = showAllHours;		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		this.fragmentView = inflater.inflate(R.layout.listview, container, false);
		
		// A list fragment built with the empty, day or month constructor shows only the layout
		// with its search bar hidden, and loads nothing on first creation.
		if(_currentView.equals("List & Search") && !_fromListView && !_fromDayView && savedInstanceState == null) {
			this.hideSearchBar();
			return this.fragmentView;
		}
		
		// Any other fragment that fails all three tests also returns an empty layout.
		if(_fromDayView || _position == 0 || _monthCalendar != null) {
			
			if(_fromListView) {
				// The list page turns off swiping of the main activity's pager, and every other
				// mode hides the search bar instead.
				Globals.mainActivity.pager.setPagingEnabled(false);
			}
			else {
				hideSearchBar();
			}
			
			this._activity = getActivity();
			
			checkView();
			
			// This runs after checkView, so in list mode it replaces the click listener that
			// checkView attached; request code 1888 sends the picker's return to onActivityResult.
			_calendarIcon = (ImageButton) this.fragmentView.findViewById(R.id.calendarIcon);
			_calendarIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(), DatePickerActivity.class);
					startActivityForResult(intent, 1888); 
				}
			});
		}
		
		return this.fragmentView;
	}
	
	private void checkView() {
		
		// Both ends start at now; each mode then replaces them.
		this._beginCal = DateFactory.getCalendarInstance();
		this._endCal = DateFactory.getCalendarInstance();
		
		this._listView = (ListView) this.fragmentView.findViewById(R.id.listView);
		this._listView.setOnScrollListener(this);
		
		_adapter = new ListViewAdapter(this._activity, this._currentView, _showAllHours);
		
		if(_currentView.equals("List & Search")) {
			
			// Copies of the search range, so the two-month advance in onScrollStateChanged leaves
			// the range the search uses as it is.
			this._beginCal = (Calendar) Globals.searchBeginCal.clone();
			this._endCal = (Calendar) Globals.searchEndCal.clone();
			
			ImageButton calendarIcon = (ImageButton) fragmentView.findViewById(R.id.calendarIcon);
			calendarIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(), DatePickerActivity.class);
					startActivity(intent);
				}
			});
			
			enableSearch();
			setAdapter();
		}
		else if(_currentView.equals("Day View")) {
			_dayAdapter = new ListViewDayAdapter(this._activity);

			// The day runs from midnight to 23:59:59. For example, a pager start on a Monday with
			// position 3 gives Thursday 00:00:00 to Thursday 23:59:59.
			if(calendar == null) {
				calendar = (Calendar) Globals.viewPagerBeginCalendar.clone();
				calendar.add(Calendar.DAY_OF_YEAR, _position);
			}
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			// The month date replaces day, month and year but keeps the time at zero.
			if(this._monthCalendar != null) {
				calendar.set(Calendar.DAY_OF_MONTH, _monthCalendar.get(Calendar.DAY_OF_MONTH));
				calendar.set(Calendar.MONTH, _monthCalendar.get(Calendar.MONTH));
				calendar.set(Calendar.YEAR, _monthCalendar.get(Calendar.YEAR));
			}
			
			this._beginCal = (Calendar) calendar.clone();
			calendar.add(Calendar.DAY_OF_YEAR, 1);
			this._endCal = (Calendar) calendar.clone();
			this._endCal.add(Calendar.SECOND, -1);
			
			setAdapter();
		}
	}
	
	public Calendar getBeginCalendar() {
		return this._beginCal;
	}

	private void enableSearch() {
		
		// The default search range runs from now to one year ahead; the first non-empty text
		// change replaces it with the Globals range.
		this._beginCalSearch = DateFactory.getCalendarInstance();
		this._endCalSearch = DateFactory.getCalendarInstance();
		this._endCalSearch.add(Calendar.YEAR, 1);
		
		this._searchTF = (EditText) fragmentView.findViewById(R.id.search);
		this._searchTF.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		this._searchTF.addTextChangedListener(this);
		this._searchTF.setOnFocusChangeListener(this);
		// Returning false after hiding the keyboard lets the field's default action handling still
		// run.
		this._searchTF.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				hideKeyboard();
				return false;
			}
		});
	}
	
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) this._activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// This toggles the keyboard rather than hiding it, so each call flips its state.
		imm.toggleSoftInput(2, 0);
	}

	private void setAdapter() {
		// The fetch runs off the UI thread, and every adapter and ListView change is posted back
		// through runOnUiThread on the fragment view's activity.
		new Thread() {
			public void run() {
			
				if(_currentView.equals("List & Search")) {
					
					final ArrayList<ESCalendarEvent> events = getCalendarData(_beginCal, _endCal);
					
					((Activity) fragmentView.getContext()).runOnUiThread(new Runnable() {
						public void run() {
							// scrollPosition follows each event until the first one that is today
							// or later, then stops. With events on Jan 3, Jan 5 and Jan 9 and
							// today being Jan 5, it lands on Jan 5. If no event qualifies, it ends
							// on the last one; if there are no events, it keeps its old value.
							boolean isToday = false;
							for(ESCalendarEvent event : events) {
								_adapter.addItem(event);
								if(!isToday) {
									isToday = getIsTodayOrAfter(event);
									scrollPosition = _adapter.getPosition(event);
								}
							}
							_listView.setAdapter(_adapter);
							_listView.setSelection(scrollPosition);
							_adapter.notifyDataSetChanged();
						}
					});
				}
				else {
					
					final ArrayList<ListItemInterface> _items = createDayViewHeader();
					
					((Activity) fragmentView.getContext()).runOnUiThread(new Runnable() {
						public void run() {
							
							// Counts only ListViewItem entries, and adds minutes only for timed
							// events, each truncated by integer division; 9:00 to 10:30 adds 90.
							int totalDayViewEvents = 0;
							int totalMins = 0;
							for(ListItemInterface item : _items) {
								_dayAdapter.add(item);
								
								if(item instanceof ListViewItem) {
									totalDayViewEvents++;
									final ListViewItem listViewItem = (ListViewItem) item;
									ESCalendarEvent event = listViewItem._event;
									if(!event.allDay) {
										totalMins += (event.endTime.getTime() - event.startTime.getTime())/60000;
									}
								}
							}
							
							final int t1 = totalDayViewEvents;
							final int t2 = totalMins;
							
							if(eventListener != null) {
								eventListener.onListViewEventsLoaded(t1, t2);
							}
							
							_listView.setAdapter(_dayAdapter);
							_dayAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * True when the event starts on today's calendar day, even earlier today, or at any later
	 * instant.
	 */
	private boolean getIsTodayOrAfter(ESCalendarEvent event) {
		Calendar today = DateFactory.getCalendarInstance();
		
		Calendar calEvent = DateFactory.getCalendarInstance();
		calEvent.setTimeInMillis(event.startTime.getTime());
		
		return DateHelper.isSameDay(calEvent, today) || event.startTime.after(today.getTime());
	}
	
	private ArrayList<ListItemInterface> createDayViewHeader() {
		// An event whose end matches the day's start to the second is skipped, so one ending
		// exactly at this midnight is not shown.
		ArrayList<ESCalendarEvent> _events = getCalendarData(_beginCal, _endCal);
		ArrayList<ListItemInterface> _items = new ArrayList<ListItemInterface>();
		
		if(_monthCalendar == null) {
		
			// With all hours shown, index 0 is the all-day header and indexes 1 to 24 are the hour
			// headers.
			if(_showAllHours == true) {
				_items.add(new ListViewHeader(_activity.getResources().getString(R.string.all_day)));
				for(int i = 0; i < 24; i++) {
					_items.add(new ListViewHeader(DateHelper.getHoursFromIndex(_activity, i)));
				}
			}
			
			
			for(ESCalendarEvent event : _events) {
				if(DateFactory.getDateFormattedString(event.endTime, "dd-MM-yyyy HH:mm:ss").equals(DateFactory.getDateFormattedString(_beginCal.getTime(), "dd-MM-yyyy HH:mm:ss"))) continue;
				if(!event.allDay) {
					String startHour = DateHelper.getHoursFromIndex(_activity, DateFactory.getHoursFromDate(event.startTime));
					if(_showAllHours == true) {
						int index = _items.indexOf(new ListViewHeader(startHour));
						// Each timed event goes directly after its hour header, so events within
						// one hour end up in reverse fetch order; all-day events at index 1 are
						// reversed the same way.
						_items.add(index+1, new ListViewItem(_activity, event, _position));
					}
					else {
						// Without all hours, each header is added only when its first event
						// arrives, so headers follow event order, and the all-day header can come
						// after hour headers.
						if(!_items.contains(new ListViewHeader(startHour))) {
							_items.add(new ListViewHeader(startHour));	
						}
						_items.add(new ListViewItem(_activity, event, _position));
					}
				}
				else {
					if(_showAllHours == true) {
						_items.add(1, new ListViewItem(_activity, event, _position));
					}
					else {
						if(!_items.contains(new ListViewHeader(_activity.getResources().getString(R.string.all_day)))) {
							_items.add(new ListViewHeader(_activity.getResources().getString(R.string.all_day)));
						}
						_items.add(new ListViewItem(_activity, event, _position));
					}
					
				}
			}
		}
		else {
			// The month date has no headers, and each item carries _monthCalendar.
			for(ESCalendarEvent event : _events) {
				if(DateFactory.getDateFormattedString(event.endTime, "dd-MM-yyyy HH:mm:ss").equals(DateFactory.getDateFormattedString(_beginCal.getTime(), "dd-MM-yyyy HH:mm:ss"))) continue;
				_items.add(new ListViewItem(_activity, event, _position, _monthCalendar));
			}
		}
		return _items;
	}
	
	private void hideSearchBar() {
		fragmentView.findViewById(R.id.searchLayout).setVisibility(View.GONE);
	}
	
	private ArrayList<ESCalendarEvent> getCalendarData(Calendar beginCal, Calendar endCal) {
		
		ArrayList<ESCalendarEvent> calendarEvents = Cache.calendars.getCalendarEventsBetween(beginCal, endCal);
		
		return calendarEvents;
	}
	
	private ArrayList<ESCalendarEvent> getCalendarDataWithTitle(Calendar beginCal, Calendar endCal, String searchTitle) {
		
		ArrayList<ESCalendarEvent> calendarEvents = Cache.calendars.getCalendarEventsBetweenWithTitle(beginCal, endCal, searchTitle, false);
		
		return calendarEvents;
	}

	@Override
	public void reloadData(ESCalendarEvent event) {
		// The list branch needs the list page's adapter; every other case reloads the day adapter
		// if one exists.
		if(_currentView != null && _adapter != null && _currentView.equals("List & Search") && _fromListView == true) {
				
			if(_isSearching == true) {
				
				// The search reruns synchronously on the calling thread with the current field
				// text.
				_adapter.clearItems();
				_adapter.notifyDataSetChanged();
			
				ArrayList<ESCalendarEvent> reloadEvents = getCalendarDataWithTitle(_beginCalSearch, _endCalSearch, _searchTF.getText().toString());
				
				for(ESCalendarEvent reloadEvent : reloadEvents) {
					_adapter.addItem(reloadEvent);
				}
			}
			else {
				_adapter.clearItems();
				// setAdapter refetches the whole _beginCal to _endCal window, including any months
				// added by scrolling.
				setAdapter();
			}
			
		} else {
			
			if(_dayAdapter != null) {
				_dayAdapter.clear();
				setAdapter();
			}
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this._totalItemCount = totalItemCount;
		// One past the last visible index, so it equals the total when the last row is on screen.
		this._lastInScreen = firstVisibleItem + visibleItemCount;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only the stop ends a scroll, so each scroll that stops at the end loads once.
		if(!_isSearching && _fromListView && scrollState == SCROLL_STATE_IDLE) {
			new Thread() {
				public void run() {
					// More than five items are required, so a short list never triggers loading.
					if ((_lastInScreen == _totalItemCount) && (_totalItemCount > 5)) {

						// The next two months follow the old end, one second after it so that no
						// event is fetched twice or left out. For example, Jan 1 to Mar 1 becomes
						// Jan 1 to May 1, and Mar 1 (a second later) to May 1 is fetched; a reload
						// fetches the whole window again.
						Calendar nextCal = (Calendar) _endCal.clone();
						nextCal.add(Calendar.SECOND, 1);
						_endCal.add(Calendar.MONTH, 2);
						
						final ArrayList<ESCalendarEvent> events = getCalendarData(nextCal, _endCal);
						((Activity) fragmentView.getContext()).runOnUiThread(new Runnable() {
							public void run() {
								for(ESCalendarEvent event : events) {
									_adapter.addItem(event);
								}
								_adapter.notifyDataSetChanged();
							}
						});
					}
				}
			}.start();
		}
	}
	
	@Override
	public void afterTextChanged(Editable arg0) {}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		// Every keystroke clears the list and refetches synchronously on the UI thread.
		_adapter.clearItems();
		_adapter.notifyDataSetChanged();
		
		if(s.length() > 0) {
			this._isSearching = true;
			
			// These are the Globals calendar objects themselves, not copies, so changes made to
			// them elsewhere show in the next search.
			this._beginCalSearch = Globals.searchBeginCal;
			this._endCalSearch = Globals.searchEndCal;
			
			ArrayList<ESCalendarEvent> events = getCalendarDataWithTitle(this._beginCalSearch, this._endCalSearch, this._searchTF.getText().toString());
			
			for(ESCalendarEvent event : events) {
				_adapter.addItem(event);
			}
		} else {

			this._isSearching = false;
			
			// Clearing the text resets the list window to now through two months ahead, which also
			// drops any months loaded by scrolling.
			this._beginCal = DateFactory.getCalendarInstance();
			this._endCal = DateFactory.getCalendarInstance();
			this._endCal.add(Calendar.MONTH, 2);
			
			ArrayList<ESCalendarEvent> events = getCalendarData(_beginCal, _endCal);
			for(ESCalendarEvent event : events) {
				_adapter.addItem(event);
			}
		}
	}
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// setMargins takes pixels; the field moves 40 pixels right and the calendar icon shows
		// only while the field has focus.
		RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) _searchTF.getLayoutParams();
		// Exact class equality, so a subclass of EditText does not match.
		if(v.getClass() == EditText.class){
			if(hasFocus) {
			    // don't confuse between margin and padding
			    params.setMargins(40, 0, 0, 0);
			    _searchTF.setLayoutParams(params);
				_calendarIcon.setVisibility(View.VISIBLE);
			}
			else {
				// don't confuse between margin and padding
				params.setMargins(0, 0, 0, 0);
				_searchTF.setLayoutParams(params);
				_calendarIcon.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {  
		// Request and result codes are not checked: any return reruns the title search over the
		// Globals range.
		_adapter.clearItems();
		
		_beginCalSearch = Globals.searchBeginCal;
		_endCalSearch = Globals.searchEndCal;
	
		ArrayList<ESCalendarEvent> events = getCalendarDataWithTitle(_beginCalSearch, _endCalSearch, this._searchTF.getText().toString());
		
		for(ESCalendarEvent event : events) {
			_adapter.addItem(event);
		}
		_adapter.notifyDataSetChanged();
	}  
	
	@Override
    public void onDestroyView() {
		// checkView creates _adapter in both modes, so whenever checkView has run, this branch is
		// taken.
		if(_adapter != null) {
			_adapter.clearItems();
		} else if(_dayAdapter != null) {
			_dayAdapter.clear();
		}
	
		// The view name is saved to Globals.currentListView on every view teardown.
		Globals.currentListView = this._currentView;
		
		super.onDestroyView();
    }
	
}
