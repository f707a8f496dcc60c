/*
 * Shows one pager day. The page holds a DayCalendarView and, in a child container, either a
 * ListViewFragment (modes 0 and 1) or a day-type WeekView (mode 2). onCreateView moves a copy of
 * Globals.viewPagerBeginCalendar forward by position days, wires the three header buttons and the
 * events-loaded listener, then shows the mode saved under "dayViewViewIndex". A button press
 * applies the same mode to this page and to the pager's neighbouring pages through _changeView.
 * reloadData forwards to whichever child is current.
 */
package com.selrevel.weekcalfree.views;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.events.CalendarViewListener;
import com.selrevel.weekcalfree.events.ListViewListener;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.interfaces.ViewInterface;
import com.selrevel.weekcalfree.widgets.calendarview.CalendarDayViewCell;
import com.selrevel.weekcalfree.widgets.dayview.DayCalendarView;
import com.telnetro.providers.calendars.ESCalendarEvent;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("ValidFragment")
public class DayView extends Fragment implements ViewInterface{
	
	/**
	 * This page's day: the begin calendar plus position days, with its time of day left as in the
	 * begin calendar.
	 */
	private Calendar _currentCalendar;
	private DayCalendarView _calendarView;
	/**
	 * Day offset from the pager's begin calendar; _changeView passes it to the child fragment's
	 * constructor.
	 */
	public int position;
	/**
	 * Holds this fragment, because inside the anonymous click listener this refers to the
	 * listener.
	 */
	private DayView dayView;
	private TextView _activitiesTextView;
    private boolean _createView = true;
    private ListViewListener _eventListener;
    private WeekView _weekView = null;
    private ListViewFragment _listViewFragment;
    
    /**
     * Current mode: 0 and 1 show a list, 2 shows a day WeekView. It is restored from preferences
     * on each creating onCreateView.
     */
    private int _index = 0;
    
    private ImageButton _btn1;
    private ImageButton _btn2;
    private ImageButton _btn3;

    public View fragmentView;
    
	public DayView(){
		dayView = this;
	}
	
	public DayView(int Position, boolean createView){
		this._createView = createView;
		dayView = this;
		this.position = Position;
	}
	
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{		
		Log.i("weekcal", "onCreateView DayView " + (_createView ? "true" : "false"));
		
        fragmentView = inflater.inflate(R.layout.dayview, container, false);
        this.setRetainInstance(true);
        
        // A page built with createView false leaves every field null, including _btn1, which
        // _changeView checks to skip such pages.
        if (!_createView) return fragmentView;

        _calendarView = (DayCalendarView) fragmentView.findViewById(R.id.dayviewCalendarView);
        _calendarView.eventListener = new CalendarViewListener(){
			// Passes the picked day to Globals.mainActivity.gotoDay.
			public void onCalendarViewDaySelected(Calendar calendar) {
				_changeDateByCalendarView(calendar);
			}        	
        };
		
		// Calendar for cell
        _currentCalendar = (Calendar)Globals.viewPagerBeginCalendar.clone();
		_calendarView.setViewClass(CalendarDayViewCell.class);
		// The calendar view receives _currentCalendar before that same object is moved forward by
		// position days.
		_calendarView.setCalendar(_currentCalendar);
		
		// Move to the day shown on this page
		_currentCalendar.add(Calendar.DAY_OF_YEAR, position);
		
		
        _btn1 = (ImageButton) fragmentView.findViewById(R.id.dayviewHeaderButton1);
        _btn2 = (ImageButton) fragmentView.findViewById(R.id.dayviewHeaderButton2);
        _btn3 = (ImageButton) fragmentView.findViewById(R.id.dayviewHeaderButton3);
      
        _activitiesTextView = (TextView)fragmentView.findViewById(R.id.dayviewTotalActivitiesTextField);
		
        // set event listeners
		View.OnClickListener listener = new View.OnClickListener(){
			// The first button selects mode 0, the second mode 1 and the third mode 2. Each one is
			// applied to this page and to the pager's previous and next pages, which are cast to
			// DayView.
			public void onClick(View v) {
				DayView nextView;
				DayView previousView;
				if (v.equals(_btn1)){
					_changeView(0, dayView);
					previousView = (DayView) Globals.mainActivity.getPreviousView();
					_changeView(0, previousView);
					nextView = (DayView) Globals.mainActivity.getNextView();
					_changeView(0, nextView);
				} else if (v.equals(_btn2)){
					_changeView(1, dayView);
					previousView = (DayView) Globals.mainActivity.getPreviousView();
					_changeView(1, previousView);
					nextView = (DayView) Globals.mainActivity.getNextView();
					_changeView(1, nextView);
				} else if (v.equals(_btn3)){
					_changeView(2, dayView);
					previousView = (DayView) Globals.mainActivity.getPreviousView();
					_changeView(2, previousView);
					nextView = (DayView) Globals.mainActivity.getNextView();
					_changeView(2, nextView);
				}
			}
		};        
		_btn1.setOnClickListener(listener);
		_btn2.setOnClickListener(listener);
		_btn3.setOnClickListener(listener);

        // Falls back to mode 1 when nothing is saved. Every page reads the same key, so each day
        // page opens in the last chosen mode.
        _index = PreferenceManager.getDefaultSharedPreferences(fragmentView.getContext()).getInt("dayViewViewIndex", 1);
        
		try{
	        final TextView noEvents = (TextView)fragmentView.findViewById(R.id.dayViewNoEvents);
	        final TextView tv = (TextView)fragmentView.findViewById(R.id.dayviewTimeTextField);
	        _eventListener = new ListViewListener(){
				// The fragmentView check keeps a load that finishes after onDestroyView from
				// touching released views.
				public void onListViewEventsLoaded(int totalEvents, int totalMinutes) {
					
					// The no-events label is shown only in mode 1 with zero events.
					noEvents.setVisibility( (totalEvents == 0 && _index == 1) ? View.VISIBLE : View.GONE);
					if (fragmentView != null){
						if (totalEvents == 1){
							_activitiesTextView.setText(String.format(fragmentView.getResources().getString(R.string.nr_one_activity), totalEvents));
						} else {
							_activitiesTextView.setText(String.format(fragmentView.getResources().getString(R.string.nr_activities), totalEvents));
						}
						if (totalEvents == 0){
							tv.setVisibility(View.INVISIBLE);
						} else {
							tv.setVisibility(View.VISIBLE);
							ArrayList<String> l = new ArrayList<String>();
							// Splits the total into hours and minutes and drops a zero part. 125
							// gives 2 hours and 5 minutes joined with a comma, 60 gives only the
							// hour part, and 0 hides the field.
							int hours = (int) Math.floor(totalMinutes/60);
							int mins = totalMinutes%60;
							if (hours > 0){
								l.add(hours + " " + getResources().getString(hours == 1 ? R.string.hour : R.string.hours));
							}
							if (mins > 0){
								l.add(mins + " " + getResources().getString(mins == 1 ? R.string.minute : R.string.minutes));	
							}
							String s = TextUtils.join(", ", l);
							tv.setText(s);
						}
					}
				}        	
	        };
		} catch (Exception e){
			
		}

        this._changeView(_index, dayView);
		return fragmentView;
	}

	public Calendar getBeginCalendar() {
		return _currentCalendar;
	}
	
	/**
	 * Sends selectedEvent to the WeekView in mode 2, or to the list in modes 0 and 1. Nothing
	 * happens if that child has not been built.
	 */
	public void reloadData(ESCalendarEvent selectedEvent){
		if (_index == 2 && _weekView != null){
			_weekView.reloadData(selectedEvent);
		} else if (_index < 2 && _listViewFragment != null){
			_listViewFragment.reloadData(selectedEvent);
		}
    }
    
	public WeekView getWeekView(){
		return _weekView;
	}
	
	/**
	 * Writes the mode synchronously with commit. _weekView is cleared first, so it is only set
	 * after mode 2. A neighbour page changes its own child and fields; a missing one is skipped.
	 */
	private void _changeView(int index, DayView view){
		// A neighbour runs its own _changeView with itself as target. A null _btn1 means that page
		// never built its views or has already destroyed them.
		if (view != this) { if (view != null && view._btn1 != null) view._changeView(index, view); return; }
		PreferenceManager.getDefaultSharedPreferences(fragmentView.getContext()).edit().putInt("dayViewViewIndex", index).commit();
    	FragmentTransaction t = view.getChildFragmentManager().beginTransaction(); 
		
		_weekView = null;
		switch (index){
		case 0:
			// Modes 0 and 1 differ only in the third ListViewFragment argument. Each list gets its
			// own clone of the day, so the child cannot move this page's date.
			_listViewFragment = new ListViewFragment(view.position, "Day View", true, true);
			_listViewFragment.calendar = (Calendar)_currentCalendar.clone();
			_listViewFragment.eventListener = _eventListener;
			t.replace(fragmentView.getId(), _listViewFragment);
	    	t.commit();
	    	break;
			
		case 1:
			_listViewFragment = new ListViewFragment(view.position, "Day View", false, true);
			_listViewFragment.calendar = (Calendar)_currentCalendar.clone();
			_listViewFragment.eventListener = _eventListener;
			t.replace(fragmentView.getId(), _listViewFragment);
	    	t.commit();
			break;
			
		case 2:
			// The WeekView gets only position and TYPE_DAY; unlike the lists, it is given no
			// calendar here.
			_weekView = new WeekView(view.position, WeekView.TYPE_DAY, true, true);
			if (view.equals(this)) {
				_weekView.eventListener = _eventListener;
			}
	    	t.replace(fragmentView.getId(), _weekView);
	    	t.commit();
			break;
		}
		_index = index;	
   		
       	Resources res = _btn1.getContext().getResources();
       	// i counts alongside the loop and gives each button its mode number; only the button whose
       	// number equals index gets the _active icon.
       	ImageButton[] tmp = {_btn1, _btn2, _btn3};
       	int i=0;
       	for (ImageButton btn: tmp){
       		// Icon names are numbered from 1. Example: index 1 marks the second button with
       		// img_dayview_icon_2_active.
       		// No leading "@": Android skips it, but the host's resource lookup does not.
       		String drawable = "drawable/img_dayview_icon_" + (i+1);
       		if (index == i){
       			drawable += "_active";
       		}
       		int imageResource = res.getIdentifier(drawable, null, btn.getContext().getPackageName());
       		btn.setImageResource(imageResource);
       		i++;
       	}
       	
	}
	
	private void _changeDateByCalendarView(Calendar calendar){
		Globals.mainActivity.gotoDay(calendar);		
	}
    
	@Override
	public void onDestroyView()
	{
		// Nulling fragmentView stops later list-load callbacks from updating text. Nulling _btn1
		// makes neighbour pages skip this one in _changeView.
		_eventListener = null;
		_btn1 = null;
		_btn2 = null;
		_btn3 = null;
		_activitiesTextView = null;
		_calendarView = null;
		fragmentView = null;

		super.onDestroyView();	
		
		System.gc();
	}
}
