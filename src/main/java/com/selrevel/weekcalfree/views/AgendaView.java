/*
 * Shows one week as seven day widgets on one pager page. When built with createView, onCreateView
 * puts the widgets in order according to the direction preference and derives the week's first day
 * from Globals.viewPagerBeginCalendar and _position. It then sizes and wires each widget and calls
 * _fillData, which queries events day by day on a worker thread and refreshes the affected widgets
 * on the UI thread. Selecting an event opens a reused EventPopup. The new-event path shows a small
 * popup after a UITimer and turns pager paging off until that popup is dismissed or clicked; a
 * click starts InputActivity.
 */
package com.selrevel.weekcalfree.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.EventDetailActivity;
import com.selrevel.weekcalfree.activities.InputActivity;
import com.selrevel.weekcalfree.events.AgendaViewListener;
import com.selrevel.weekcalfree.events.CalendarEventListener;
import com.selrevel.weekcalfree.events.EventPopupListener;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.helpers.Cache;
import com.selrevel.weekcalfree.helpers.DateHelper;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.PreferenceHelper;
import com.selrevel.weekcalfree.interfaces.ViewInterface;
import com.selrevel.weekcalfree.layouts.EventPopup;
import com.selrevel.weekcalfree.layouts.Popup;
import com.selrevel.weekcalfree.widgets.agendaview.AgendaViewDayView;
import com.selrevel.weekcalfree.widgets.agendaview.AgendaViewEventView;
import com.telnetro.events.UITimerEvent;
import com.telnetro.providers.calendars.ESCalendarEvent;
import com.telnetro.utils.UITimer;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * When the system recreates this fragment through the no-argument constructor, _position is 0 and
 * _createView is true, because the two-argument constructor stores its values only in fields.
 */
@SuppressLint("ValidFragment")
public class AgendaView extends Fragment implements ViewInterface {

	/**
	 * First day of the displayed week, on the configured first weekday, with hour, minute and
	 * second set to zero. It is null before a creating onCreateView and again after onDestroyView.
	 */
	private Calendar _calendar;
	private View fragmentView;
	/**
	 * Day widgets in calendar order: element i shows the week's day i, whatever its place in the
	 * layout. Stays null when _createView is false.
	 */
	private ArrayList<AgendaViewDayView> _days;
	private EventPopup _popup = null;
	private EventPopupListener _eventPopupListener;
 	/**
 	 * When false, onCreateView only inflates the layout and sets up nothing else.
 	 */
 	private boolean _createView = true;
	/**
	 * Offset of this page from the pager's begin calendar, in weeks.
	 */
	private int _position;
	/**
	 * Widget of the event whose popup is open. Its background is reset when another event is
	 * picked or when the event popup is dismissed.
	 */
	private AgendaViewEventView _selectedEventView = null;
	private Popup _smallPopup = null;
	/**
	 * Day of month of the day whose new-event popup was last shown; onPopupClicked reads it.
	 */
	private int _newEventDay;
	private UITimer _newEventPopupTimer;
	
    public AgendaView(){};
    public AgendaView(int position, boolean createView){
    	_createView = createView;
    	_position = position;
    }
    
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		Log.i("weekcal", "onCreateView AgendaView " + (_createView ? "true" : "false"));
		
        fragmentView = inflater.inflate(R.layout.agendaview, container, false);
        this.setRetainInstance(true);

        if (_createView){
        	_days = new ArrayList<AgendaViewDayView>();

        	// With "updown", list position and widget number match. Otherwise the days are spread
        	// across two groups: days 0 to 6 go to widgets 1, 4, 2, 5, 3, 6 and 7.
        	if (PreferenceHelper.getAgendaViewDirection().equals("updown")){
        		_days.add(((AgendaViewDayView)fragmentView.findViewById(R.id.agendaViewDay1)));
        		_days.add(((AgendaViewDayView)fragmentView.findViewById(R.id.agendaViewDay2)));
        		_days.add(((AgendaViewDayView)fragmentView.findViewById(R.id.agendaViewDay3)));
        		_days.add(((AgendaViewDayView)fragmentView.findViewById(R.id.agendaViewDay4)));
        		_days.add(((AgendaViewDayView)fragmentView.findViewById(R.id.agendaViewDay5)));
        		_days.add(((AgendaViewDayView)fragmentView.findViewById(R.id.agendaViewDay6)));
        		_days.add(((AgendaViewDayView)fragmentView.findViewById(R.id.agendaViewDay7)));
        	} else {
        		_days.add(((AgendaViewDayView)fragmentView.findViewById(R.id.agendaViewDay1)));
        		_days.add(((AgendaViewDayView)fragmentView.findViewById(R.id.agendaViewDay4)));
        		_days.add(((AgendaViewDayView)fragmentView.findViewById(R.id.agendaViewDay2)));
        		_days.add(((AgendaViewDayView)fragmentView.findViewById(R.id.agendaViewDay5)));
        		_days.add(((AgendaViewDayView)fragmentView.findViewById(R.id.agendaViewDay3)));
        		_days.add(((AgendaViewDayView)fragmentView.findViewById(R.id.agendaViewDay6)));
        		_days.add(((AgendaViewDayView)fragmentView.findViewById(R.id.agendaViewDay7)));
        	}
        
	        final int firstday = PreferenceHelper.getWeekStatsAt();
	        _calendar = (Calendar)Globals.viewPagerBeginCalendar.clone();
	        _calendar.add(Calendar.WEEK_OF_YEAR, _position);
	        // If the first weekday set in the week of the begin date lies after the begin date,
	        // the page steps back one week, so it starts on or before that date. Example: begin on
	        // a Wednesday with Saturday as first day; that week's Saturday is later, so the page
	        // starts on the Saturday before.
	        Calendar tmpCal = (Calendar)Globals.viewPagerBeginCalendar.clone();
	        tmpCal.set(Calendar.DAY_OF_WEEK, firstday);
	        if (tmpCal.after(Globals.viewPagerBeginCalendar)){
	        	_calendar.add(Calendar.WEEK_OF_YEAR, -1);
	        }
	        _calendar.set(Calendar.DAY_OF_WEEK, firstday);
	        _calendar.set(Calendar.HOUR_OF_DAY, 0);
	        _calendar.set(Calendar.MINUTE, 0);
	        _calendar.set(Calendar.SECOND, 0);
	
	        // One listener is shared by every widget. It resets the previous selection's
	        // background before recording the new widget, so only the latest event stays
	        // highlighted.
	        CalendarEventListener eventListener = new CalendarEventListener() {
				@Override
				public void onCalendarEventSelected(View view, ESCalendarEvent e) {
					if (_selectedEventView != null){
						_selectedEventView.resetBackgroundColor();
						_selectedEventView = null;
					}
					_selectedEventView = (AgendaViewEventView) view;
					_showPopup(view, e);
				}
	        };	            
	        
	        // Each widget takes half of size[0] and a third of size[1], and the last two (i 5 and
	        // 6) get half that height. Example: 1080 by 1800 gives 540 by 600, and 540 by 300 for
	        // the last two.
	        int[] size = Globals.getViewSize(fragmentView.getContext());
	        Calendar cal = (Calendar) _calendar.clone();
	        for (int i=0; i<_days.size(); i++){
	        	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) _days.get(i).getLayoutParams();
	        	lp.width = size[0] / 2;
	        	lp.height = size[1] / 3;
	        	if (i > 4) lp.height = lp.height/2;
	        	_days.get(i).setLayoutParams(lp);
	        	_days.get(i).setEvent(eventListener);
	        	// The same cal object is handed to every widget and is advanced by one day at the
	        	// end of each pass.
	        	_days.get(i).setCalendar(cal);
	        	
				// Captured for the listener: index is this widget's day offset within the week,
				// and day is its widget.
				final int index = i;
				final AgendaViewDayView day = _days.get(i);
				_days.get(i).listener = new AgendaViewListener(){
	
					@Override
					public void onCreateNewEvent() {
						// Kept in _newEventPopupTimer so onDestroyView can cancel it before it fires on a
						// torn-down fragment.
						_newEventPopupTimer = new UITimer(new UITimerEvent(){
							// Builds the small popup once and reuses it. Paging stays off until
							// onPopupDismissed or onPopupClicked for this popup turns it back on.
							public void onFinished(UITimer t) {
								_newEventPopupTimer = null;
								if (_smallPopup == null){
									_smallPopup = new Popup(getActivity());
									_smallPopup.arrowDirection = Popup.POPUP_ARROW_DIRECTION_DOWN;
									_smallPopup.setOnEventPopupListener(_eventPopupListener);
									_smallPopup.setText(getResources().getString(R.string.new_));								
								}

								Globals.mainActivity.pager.setPagingEnabled(false);  
								Calendar cal = (Calendar)_calendar.clone();
								cal.add(Calendar.DAY_OF_MONTH, index);
								// Only the day of month is kept; onPopupClicked rebuilds the month
								// from _calendar.
								_newEventDay = cal.get(Calendar.DAY_OF_MONTH);
								TextView txt = day.getTextView();
								_smallPopup.show(txt, 10);
							}
						}, 10);
					}
				
				};
				cal.add(Calendar.DAY_OF_MONTH, 1);
	        }
	                
	        // Shared by the event popup and the small popup. Each callback tells them apart by
	        // comparing the popup with _popup or _smallPopup.
	        _eventPopupListener = new EventPopupListener(){
	            public void onEventSelected(Popup popup, ESCalendarEvent event) {
	    		    Intent intent = new Intent(popup.getContentView().getContext(), EventDetailActivity.class);
	    		    // The event is passed through Globals.intentCalendarEvent, not through the
	    		    // intent extras.
	    		    Globals.intentCalendarEvent = event;
	    		    startActivity(intent);
	            };
	            public void onEventEditSelected(Popup popup, ESCalendarEvent event, boolean instanceEditOnly) {
	    		    popup.dismiss();
	            }
				public void onPopupDismissed(Popup popup) {
					if (popup.equals(_popup)){
						if (_selectedEventView != null){
							_selectedEventView.resetBackgroundColor();
							_selectedEventView = null;
						}
					} else if (popup.equals(_smallPopup)){
						Globals.mainActivity.pager.setPagingEnabled(true);
					}
	
				};
				public void onPopupClicked(Popup popup) {
					if (popup.equals(_smallPopup)){
						Globals.mainActivity.pager.setPagingEnabled(true);
        	    		Intent intent = new Intent(fragmentView.getContext(), InputActivity.class);
                		Calendar cal = (Calendar)_calendar.clone();
                		// A day number below the week's first lies in the next month.
                		if (_newEventDay < cal.get(Calendar.DAY_OF_MONTH)) cal.add(Calendar.MONTH, 1);
                	    cal.set(Calendar.DAY_OF_MONTH, _newEventDay);
                	    // After DateHelper.setCalTimeToNow, minutes and seconds are zeroed and one
                	    // hour is added. If the helper sets a time of 14:37, the start becomes
                	    // 15:00 on the chosen day.
                	    cal = DateHelper.setCalTimeToNow(cal);
                	    cal.set(Calendar.MINUTE, 0);
                	    cal.set(Calendar.SECOND, 0);
                	    cal.add(Calendar.HOUR_OF_DAY, 1);
                		intent.putExtra("starttime", cal.getTimeInMillis());
                		// Multiplying by 60,000 treats the default duration as minutes: 45 adds
                		// 2,700,000 ms to the start time.
                		long mins = PreferenceHelper.getDefaultEventDuration() * 1000 * 60; 
                		intent.putExtra("endtime", cal.getTimeInMillis()+mins);
                		startActivity(intent);
                		popup.dismiss();					
					}
				}
	        };
	        
			_fillData();              
		}
		return fragmentView;
	
	}
	
	/**
	 * Returns the field itself, not a copy. It is null before a creating onCreateView and after
	 * onDestroyView.
	 */
	public Calendar getBeginCalendar() {
		return _calendar;
	}

	/**
	 * Creates the EventPopup on first use and reuses it after that, setting the tapped event each
	 * time.
	 */
	private void _showPopup(View view, ESCalendarEvent event) {
		if (_popup == null) {
			_popup = new EventPopup(fragmentView.getContext());
			_popup.setOnEventPopupListener(_eventPopupListener);
		}
		_popup.setCalendarEvent(event);
		_popup.show(view, Popup.MIN_Y);
	}



	/**
	 * selectedEvent is not used: every widget is emptied and the whole week is queried again.
	 */
	public void reloadData(ESCalendarEvent selectedEvent){
		this._clearData();
    	this._fillData();
    }
    
	//removes the events from all day widgets
    private void _clearData(){
    	for (AgendaViewDayView day : _days){
    		day.clear();
    	}
    }

    
    //Fills the widgets with data
    private void _fillData(){
    	
    	new Thread() {
    		public void run(){
    			// _calendar is read once into a local. If onDestroyView has already nulled the
    			// field, the run returns before querying anything.
    			final Calendar calendar = _calendar;
    			if (_days == null || calendar == null) return;
    	    	final ArrayList<AgendaViewDayView> refreshViews = new ArrayList<AgendaViewDayView>();
    	    	Calendar beginCal = (Calendar)calendar.clone();
    	    	// Each pass covers one day, from 00:00:00 to 23:59:59. Both ends move forward one
    	    	// day per widget, which keeps widget i on the week's day i.
    	    	Calendar endCal = (Calendar)calendar.clone();
    	        endCal.set(Calendar.HOUR_OF_DAY, 23);
    	        endCal.set(Calendar.MINUTE, 59);
    	        endCal.set(Calendar.SECOND, 59);
    	    	for (int i=0; i<_days.size(); i++){
    	    		ArrayList<ESCalendarEvent> events = Cache.calendars.getCalendarEventsBetween(beginCal, endCal);
    	    		for (ESCalendarEvent event: events) {
    	    			if (_days == null) return;  // fragment is destroyed while processing
    	    			AgendaViewDayView agendaDayView = _days.get(i);
    	    			// skip events that end exactly at the start of this day
    	    			if (!DateFactory.getDateFormattedString(event.endTime, "dd-MM-yyyy HH:mm:ss").equals(DateFactory.getDateFormattedString(beginCal.getTime(), "dd-MM-yyyy HH:mm:ss"))) {    					
        	    			// The end-time check formats both sides to the second, so milliseconds
        	    			// are ignored. Only widgets that received at least one event are
        	    			// collected for refresh, each one once.
        	    			if (!refreshViews.contains(agendaDayView)){
        	    				refreshViews.add(agendaDayView);
        	    			} 
        	            	agendaDayView.addEvent(event);
    	    			}
    	    		}
    	    		beginCal.add(Calendar.DAY_OF_MONTH, 1);
    	    		endCal.add(Calendar.DAY_OF_MONTH, 1);
    	    	}
    	    	// run this on the main thread
    	    	((Activity) fragmentView.getContext()).runOnUiThread(new Runnable() {
    	            // addEvent already ran on the worker thread; only notifyDataSetChanged for the
    	            // collected widgets is posted to the UI thread.
    	            public void run() {
    	            	if (refreshViews != null){
        	            	for (AgendaViewDayView v: refreshViews){
        	            		if (_days != null){
        	            			v.getAdapter().notifyDataSetChanged();
        	            		} else { 
        	            			return; 	// fragment is destroyed while processing
        	            		}
        	            	}
    	            	}	
    	            }
    	        });    	
    		}
    	}.start();
    }

	@Override
    public void onDestroyView()
    {	

		// The destroyed popup is released so that _showPopup builds a new one for the next view.
		// Nulling _calendar makes any later _fillData run return at once.
		if (_popup != null){
			_popup.onDestroy();
		}
		_popup = null;
		_eventPopupListener = null;
		
		_calendar = null;
		
		if (_newEventPopupTimer != null){	_newEventPopupTimer.cancel(); }
		_newEventPopupTimer = null;
		
        super.onDestroyView();
        System.gc();
    }
}
