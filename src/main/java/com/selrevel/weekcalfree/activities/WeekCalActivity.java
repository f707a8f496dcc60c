/*
 * Runs the app's main calendar screen. onCreate loads preferences, colours and locale, and creates
 * a default calendar when none exist. It then builds the header spinner, a ViewPager of calendar
 * pages started at its middle item, and a slide-out menu panel, wires their listeners, and
 * requests an account sync. Spinner entries either switch the view type or jump to a date.
 * onPageSelected keeps the page offset from the middle in pagerAdapter.currentPosition.
 * getCurrentView, getPreviousView and getNextView resolve pages through instantiateItem. Shared
 * static state in Globals and Cache is written here, and onPause/onResume use preferences to track
 * backgrounding and freemium launch counts.
 */
package com.selrevel.weekcalfree.activities;

import android.accounts.Account;
import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.adapters.ContentPagerAdapter;
import com.selrevel.weekcalfree.adapters.HeaderSpinnerAdapter;
import com.selrevel.weekcalfree.appwidget.providers.LargeWidgetProvider;
import com.selrevel.weekcalfree.appwidget.providers.SmallWidgetProvider;
import com.selrevel.weekcalfree.events.OnSwipeTouchListener;
import com.selrevel.weekcalfree.factories.ColorFactory;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.freemium.Timers;
import com.selrevel.weekcalfree.helpers.ActivityHelper;
import com.selrevel.weekcalfree.helpers.Cache;
import com.selrevel.weekcalfree.helpers.Emojis;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.Localization;
import com.selrevel.weekcalfree.helpers.PreferenceHelper;
import com.selrevel.weekcalfree.interfaces.ViewInterface;
import com.selrevel.weekcalfree.layouts.ActionBar;
import com.selrevel.weekcalfree.layouts.HeaderSpinner;
import com.selrevel.weekcalfree.layouts.MainViewPager;
import com.selrevel.weekcalfree.layouts.RootLayout;
import com.selrevel.weekcalfree.services.sync.CalendarsSyncAdapterService;
import com.selrevel.weekcalfree.views.DayView;
import com.selrevel.weekcalfree.views.ListViewFragment;
import com.selrevel.weekcalfree.views.MonthView;
import com.selrevel.weekcalfree.views.SliderPanelView;
import com.selrevel.weekcalfree.views.WeekView;
import com.selrevel.weekcalfree.widgets.weekview.WeekViewAlldayFrameLayout;
import com.telnetro.providers.calendars.ESCalendar;
import com.telnetro.providers.calendars.ESCalendarEvent;
import com.telnetro.providers.calendars.ESCalendars;
import com.telnetro.system.Environment;
import com.telnetro.utils.DisplayUtils;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * onCreate stores this instance in Globals.mainActivity and ActivityHelper.activities. The
 * listeners and lifecycle methods below read preferences through Globals.mainActivity rather than
 * through this.
 */
public class WeekCalActivity extends FragmentActivity{
	
	/**
	 * Supplies the pager's pages. Its view type string and its currentPosition offset decide what
	 * getCurrentView and its neighbours return.
	 */
	public ContentPagerAdapter pagerAdapter;
	public RootLayout rootLayout;
	public HeaderSpinner spinner;
	private HeaderSpinnerAdapter _spinnerAdapter;
	public MainViewPager pager;
	/**
	 * Index into spinner_types_array of the active view type. Double-tap, gotoDay and the date
	 * picker's dismissal reselect it, so the spinner returns from the "today" and "goto day"
	 * entries to the view entry.
	 */
	private int _position=1;
	/**
	 * Visible only while the slide menu is open. It shares btnMenu's click listener, so tapping
	 * the content area closes the menu.
	 */
	private Button _contentViewButton;
	/**
	 * Set in onPause only when another package's task is on top. onResume reloads the views once
	 * and then clears it.
	 */
	private boolean _appInBackground=false;
	
	private GestureDetector gestureDetector;
	
	private LinearLayout sliderLayout;
	public SliderPanelView sliderPanel;
	private RelativeLayout _btnCalStore;
	
	private View _header;
	/**
	 * Rebuilt on each "goto day" selection and handed out by onCreateDialog for id 0.
	 */
	private DatePickerDialog _datepickerDialog;

	/**
	 * Last page offset acted on in onPageSelected. It starts at 0, which matches the middle page.
	 */
	private int _previousPosition;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        Log.i("weekcal","------=========> onCreate WeekCalActivity");
        // Must be set before the listeners below run, because they read preferences through
        // Globals.mainActivity.
        Globals.mainActivity=this;
        
        ActivityHelper.activities.add(this);
        PreferenceHelper.init(this);
        
        ColorFactory.loadAutoColors(this);
        Localization.reloadLocale(this);
        
        //Retrieve current user settings
        PreferenceManager.getDefaultSharedPreferences(this).getInt("view", 1);
        
        // "view" holds the spinner index that onItemSelected saves when the view type changes. It
        // defaults to 1 when nothing is stored.
        _position=PreferenceManager.getDefaultSharedPreferences(this).getInt("view", 1);
        
        
        //check if current view exists in the spinner
        if(_position>=this.getResources().getStringArray(R.array.spinner_types_array).length-2){
        			// A stored index at length-2 or above is not accepted as a view. With 8
        			// entries, for example, a stored 6 or 7 falls back to 1.
        			_position=1;
        }
        
        // Location reporting is turned off before the analytics session starts, so it applies to
        // that session.
        FlurryAgent.setReportLocation(false);
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
        
        // Google Analytics tracking starts only when Environment.isSigned reports a signed build;
        // otherwise a warning is logged instead.
        if (Environment.isSigned(this)) {
			Log.i("weekcal", "Starting GA tracker");
        	EasyTracker.getInstance().activityStart(this);
        }else{
        	Log.w("weekcal", "GA Tracker is not started because of 'development modus'");
        }
            	
        // Android requires window features to be requested before setContentView, so this call
        // must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        
        setContentView(R.layout.rootview);
        
        Emojis.init(this);
        
        Cache.calendars = new ESCalendars(this);
        
        // With no calendars at all, a local calendar is created so that the views and new events
        // have one to use.
        if(Cache.calendars.getCalendars().size()==0){
        	
        	//Create a default Week Calendar calendar
        	Cache.calendars = new ESCalendars(this);
        	
        	ESCalendar tmpCalendar = new ESCalendar(this);
        	tmpCalendar.name = "Default Calendar";
        	tmpCalendar.ownerAccount = "Week Calendar";
        	tmpCalendar.account = "Week Calendar";
        	// The colour comes from ColorFactory's random pick with the flag set to true.
        	tmpCalendar.color = new ColorFactory(this).getRandomColor(true).color;
        	Cache.calendars.createCalendar(tmpCalendar, 700, true);
        }
        
        // When more than one calendar exists and the stored default is not editable, the default
        // preference is reset to "-1". Any exception from the lookup or the check is swallowed,
        // which leaves the preference unchanged.
        try{
        	//Check to prevent a default calendar wich is not editable
	        ESCalendar defaultCalendar = Cache.calendars.getCalendarWithId(PreferenceHelper.getDefaultCalendarID());
	       
	        if (Cache.calendars.getCalendars().size()>1){
	        	if (!defaultCalendar.isEditable()){
	        		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("settings:newevents:newevent:defaultcalendar", "-1").commit();
	        	}
 	        }
        }catch(Exception e){
        	
        }
        
        // The all-day row sizes are static and converted from dp to pixels for this screen. They
        // are set before the pager adapter builds any page.
        WeekViewAlldayFrameLayout.MAX_HEIGHT=DisplayUtils.dpToPx(100, getBaseContext());
        WeekViewAlldayFrameLayout.MIN_HEIGHT=DisplayUtils.dpToPx(36, getBaseContext());
        WeekViewAlldayFrameLayout.DAY_HEIGHT=DisplayUtils.dpToPx(30, getBaseContext());

        rootLayout = (RootLayout) findViewById(R.id.rootLayout);

        RelativeLayout containerView = ((RelativeLayout)findViewById(R.id.containerView));
        // Inflated with attachToRoot false and then added explicitly, so the container view is
        // returned and can be searched for its children. The header below is added the same way.
        View container = getLayoutInflater().inflate(R.layout.container, containerView, false);
        containerView.addView(container);  
        _contentViewButton = ((Button)container.findViewById(R.id.contentViewLayoutButton));
        
        final RelativeLayout headerView = ((RelativeLayout)container.findViewById(R.id.headerView));
        _header = getLayoutInflater().inflate(R.layout.header, headerView, false);

        headerView.addView(_header);


        pager = (MainViewPager) super.findViewById(R.id.contentViewPager);
        
        
        
        //get spinner types 
        String[] viewArray=getResources().getStringArray(R.array.spinner_types_array);
        
        // Only on a fresh start does the stored index choose Globals.currentSpinnerView. After
        // recreation, the static value already held is kept.
        if (savedInstanceState==null) {
        	Globals.currentSpinnerView=viewArray[_position];
		}
        
        pagerAdapter= new ContentPagerAdapter(super.getSupportFragmentManager(),this,Globals.currentSpinnerView);
        pager.setAdapter(pagerAdapter);
        
        // Starting in the middle lets the user page both ways. For example, if getCount() is 1000
        // the pager opens at item 500, which is offset 0.
        pager.setCurrentItem(pagerAdapter.getCount()/2, false);
        
        Globals.actionBar = (ActionBar) super.findViewById(R.id.actionbar);
        
        
        // A double tap on the spinner returns to today. It resets the start calendar, re-centres
        // the pager and reselects the current view entry. Returning false lets the spinner still
        // handle the touch normally.
        gestureDetector=new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				
				Globals.viewPagerBeginCalendar=DateFactory.getCalendarInstance();
				
				pagerAdapter.resetPosition(pager);
				
				
				spinner.setSelection(_position,true);
				
				
				
				_spinnerAdapter.notifyDataSetChanged();

				return false;
			}
		});
        
        // The double-tap listener uses spinner and _spinnerAdapter, which are only assigned from
        // here on. That works because taps can only arrive after onCreate finishes.
        spinner=(HeaderSpinner) _header.findViewById(R.id.headerSpinner);
        
        _spinnerAdapter = new HeaderSpinnerAdapter(this, R.layout.spinner_drpdwn_row, viewArray,0);
        
        spinner.setAdapter(_spinnerAdapter);
        
        // Matches the entry by its string. An unknown type falls back to index 2, as
        // getSpinnerPosition shows.
        spinner.setSelection(getSpinnerPosition(Globals.currentSpinnerView));

        
        spinner.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
        	
		});
        
        // This listener fires even when the same entry is picked again, so "today" and "goto day"
        // work repeatedly. Reselecting the current view entry reaches the final branch, where the
        // type matches the adapter's type, so nothing happens.
        spinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				
				String[] viewArray=getResources().getStringArray(R.array.spinner_types_array);


				String type=viewArray[pos];
				
				 
				 if(type.equalsIgnoreCase(getResources().getString(R.string.today)))
				 {
					 // gotoDay reselects _position afterwards, which fires this listener again
					 // with the view entry.
					 gotoDay(DateFactory.getCalendarInstance());
				 }
				 else if(type.equalsIgnoreCase(getResources().getString(R.string.goto_day)))
	    		 {

					 // Works on a clone, so Globals.viewPagerBeginCalendar changes only when
					 // gotoDay copies the chosen date.
					 final Calendar tmpCal = (Calendar) Globals.viewPagerBeginCalendar.clone();

					_datepickerDialog=new DatePickerDialog (headerView.getContext(),new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
							
							tmpCal.set(Calendar.YEAR, year);
							tmpCal.set(Calendar.MONTH, month);
							tmpCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
							gotoDay(tmpCal);
						}
					}, tmpCal.get(Calendar.YEAR), tmpCal.get(Calendar.MONTH), tmpCal.get(Calendar.DAY_OF_MONTH));
					// Runs whether a date was picked or the dialog was cancelled, putting the
					// spinner back on the view entry.
					_datepickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							spinner.setSelection(_position,true);
						}
					});
					// Shown as a managed dialog with id 0, which onCreateDialog maps to
					// _datepickerDialog.
					showDialog(0);
				}else if(!type.equalsIgnoreCase(pagerAdapter.getViewType())){
							
					Globals.currentSpinnerView=type;
						
					// Persisting pos here is what onCreate reads back as "view" on the next
					// launch.
					PreferenceManager.getDefaultSharedPreferences(Globals.mainActivity).edit().putInt("view", pos).commit();
						
					pagerAdapter.setViewType(type);
					_position=pos;
					// The new view type starts again from the middle page.
					pagerAdapter.resetPosition(pager);
					
					// Paging is turned off for ListViewFragment pages and on for every other view
					// type.
					pager.setPagingEnabled(!(getCurrentView().getClass().equals(ListViewFragment.class)));
					
					// Each known view type reports its own page name. A type that matches none of
					// these strings is not tracked.
					if(pagerAdapter.getViewType().equals(getString(R.string.day)))
					{
						Globals.trackPageView("day_view");
					}
					else if(pagerAdapter.getViewType().equals(getString(R.string.minimonth)))
					{
						Globals.trackPageView("minimonth_view");
					}
					else if(pagerAdapter.getViewType().equals(getString(R.string.month)))
					{
						Globals.trackPageView("month_view");
					}
					else if(pagerAdapter.getViewType().equals(getString(R.string.agenda)))
					{
						Globals.trackPageView("agenda_view");
					}
					else if(pagerAdapter.getViewType().equals(getString(R.string.week)))
					{
						Globals.trackPageView("week_view");
					}
					else if(pagerAdapter.getViewType().equals(getString(R.string.list)))
					{
						Globals.trackPageView("list_view");
					}
	     			
	     			
				}	
					
				
			 }

			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			 
        });
    		
     	pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				Log.d("test","scroll changed");
				
				try{
					// When a drag starts, the neighbour pages are scrolled to the current page's
					// vertical scroll. This way the page sliding in shows the same hours. It
					// applies to WeekView pages directly and to DayView pages through their inner
					// WeekView.
					if(state == ViewPager.SCROLL_STATE_DRAGGING){
						
						if (getCurrentView() != null && getCurrentView().getClass() == WeekView.class){
							if (getPreviousView() != null){
								((WeekView)getPreviousView()).getScrollView().scrollTo(0,((WeekView)getCurrentView()).getScrollView().getScrollY());
							}
							if (getNextView() != null){
								((WeekView)getNextView()).getScrollView().scrollTo(0,((WeekView)getCurrentView()).getScrollView().getScrollY());
							}
							
						}else if (getCurrentView() != null && getCurrentView().getClass() == DayView.class){
							if (getPreviousView() != null){
								((DayView)getPreviousView()).getWeekView().getScrollView().scrollTo(0,((DayView)getCurrentView()).getWeekView().getScrollView().getScrollY());
							}
							if (getNextView() != null){
								((DayView)getNextView()).getWeekView().getScrollView().scrollTo(0,((DayView)getCurrentView()).getWeekView().getScrollView().getScrollY());
							}
							
						}
						
						// Month pages have _showListView cleared during a drag. onPageSelected
						// sets it again only when the offset really changes.
						ViewInterface curr=getCurrentView();
						if(curr!=null)
						{
							if(curr.getClass()==MonthView.class)
							{
								((MonthView)curr)._showListView=false;
								
							}
						}
					
					}
					
				}catch(Exception exception)
				{
					// Any failure while syncing scroll positions is logged, and the swipe goes on.
					Log.e("weekcal", "onPageScrollStateChanged Exception: "+exception.toString());
				}
				
				
				
			}
			
			@Override
			public void onPageSelected(int position) {
				
				// The offset is measured from the middle page. For example, with getCount() 1000
				// and position 502, the offset is 2 and the spinner adapter is told the difference
				// is 2.
				_spinnerAdapter.setDifference(position - pagerAdapter.getCount() / 2);
				pagerAdapter.currentPosition = position - pagerAdapter.getCount() / 2;
				_spinnerAdapter.notifyDataSetChanged();
				
				// Repeated selection of the same offset does not touch the month view's flag.
				if(_previousPosition!=pagerAdapter.getCurrentPosition()){
					_previousPosition=pagerAdapter.getCurrentPosition();
					ViewInterface curr=getCurrentView();
					if(curr!=null)
					{
						if(curr.getClass()==MonthView.class)
						{
							((MonthView)curr)._showListView=true;
							
						}
					}
				}
				
			}
		});
    	 
    		
        sliderLayout = ((LinearLayout)findViewById(R.id.slidePanel));
        View sliderView = getLayoutInflater().inflate(R.layout.slide_panel, sliderLayout, false);
        // The panel is sized to rootLayout._menuWidth so it matches the width the root layout
        // slides by.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(rootLayout._menuWidth, ViewGroup.LayoutParams.FILL_PARENT);
        sliderLayout.addView(sliderView,params);  
        
        
        // A left swipe on the panel closes it and hides the content overlay button.
        sliderLayout.setOnTouchListener(new OnSwipeTouchListener() {
            public void onSwipeLeft() {
                rootLayout.animateToggle(sliderLayout);
                _contentViewButton.setVisibility(View.GONE);
               
            }
           });

        sliderPanel = new SliderPanelView(this, rootLayout._menuWidth); 
        
        
       
        // Touches on the panel's scroll view go to swipeGestureDetector. That detector is assigned
        // just below, before any touch can arrive.
        ScrollView scroll=(ScrollView) findViewById(R.id.slideScrollView);
        scroll.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return swipeGestureDetector.onTouchEvent(event);
			}
		});
        
        swipeGestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
			
			@Override
			public void onShowPress(MotionEvent e) {
				
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return false;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
				
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				// A fling toggles the panel only when vertical drift is at most 200 px, leftward
				// travel exceeds 120 px and horizontal speed exceeds 200 px/s. For example, x from
				// 400 to 250 with a y drift of 30 qualifies. Returning false keeps normal
				// scrolling.
				try {		            
		            float diffAbs = Math.abs(e1.getY() - e2.getY());
		            float diff = e1.getX() - e2.getX();
		            
		            if (diffAbs > SWIPE_MAX_OFF_PATH)
		                return false;
		            
		            // Left swipe
		            if (diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
		                rootLayout.animateToggle(sliderLayout);                
		            }
		        } catch (Exception e) {
		        	Log.e("weekcal","onFling.error: "+e.toString());
		        }
				return false;
			}
			
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
		});
        
        final ImageButton btnMenu=(ImageButton) _header.findViewById(R.id.btnMenu);
        
        View.OnClickListener listener=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("weekcal",rootLayout._menuWidth+"");
	
				// On opening, the overlay button and the panel are made visible before the
				// animation starts. On closing, only the button is hidden here.
				if(!rootLayout._blOpen){
					_contentViewButton.setVisibility(View.VISIBLE);
					sliderLayout.setVisibility(View.VISIBLE);
				}else{
					_contentViewButton.setVisibility(View.GONE);
				}
				
				rootLayout.animateToggle(sliderLayout);
			}
		};
		
		btnMenu.setOnClickListener(listener);
		_contentViewButton.setOnClickListener(listener);
        
		_btnCalStore=(RelativeLayout) _header.findViewById(R.id.btnCalStore);
		_btnCalStore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = null;
				// Globals.amazon chooses which store activity class is launched.
				if(Globals.amazon){
					intent = new Intent(v.getContext(), CalendarStoreActivityAmazon.class);
				}else{
					intent = new Intent(v.getContext(), CalendarStoreActivity.class);
				}
				startActivity(intent);
				
			}
		});
        
        ImageButton btnAddEvent=(ImageButton)  _header.findViewById(R.id.btnAddEvent);
        
        btnAddEvent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), InputActivity.class);
				startActivity(intent);
				
			}
		});
        
        // A one-shot receiver reloads the slider panel when CalendarsSyncAdapterService reports
        // SYNC_FINISHED, then unregisters itself. The sync is requested for the app's own account
        // type and authority. Any failure is only logged.
        try {
        	Account appAccount = new Account("Week Calendar","com.selrevel.weekcalfree.ACCOUNT");
        	this.registerReceiver(new BroadcastReceiver() {
        		
    		    @Override
    			public void onReceive(Context context, Intent intent) {
    		        
    				sliderPanel.reload();
    		        try{
    		    		unregisterReceiver(this);
    		    	}catch(Exception e){
    		    		Log.e("weekcal", "unregisterReceiver(this).Exception: "+e.toString());
    		    	}
    		    }
    		}, new IntentFilter(CalendarsSyncAdapterService.SYNC_FINISHED));
            ContentResolver.requestSync(appAccount, "com.selrevel.weekcalfree.PROVIDER", new Bundle());
        } catch (Exception e) {
        	Log.e("weekcal", "Account sync error: "+e.toString());
        }
        
        
        //On the first freemium launch, prepare the share popup view and reset the launch count
        if (Globals.Freemium){

        	// This runs only once per install. It marks the flag and zeroes the launch count that
        	// onPause later increments.
        	if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("freemium_launched_first_time", false)){
        		
        		
        		//Set view for the rate and share
        		Globals.freemiumSharePopupView=getLayoutInflater().inflate(R.layout.freemium_socialmedia_share_overlay,null);  
        		
        		//Launched only once
        		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("freemium_launched_first_time",true).commit();
        		
        		//reset count
            	PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("freemium_launched_count", 0).commit();
            	
        	}
        		
        }
     
         // The current view type becomes the baseline for Globals.previousSpinnerView.
         Globals.previousSpinnerView=Globals.currentSpinnerView;
         new com.selrevel.weekcalfree.helpers.UpdateHelper(this);
        
    }
	
	/**
	 * Returns the last index whose entry equals viewType exactly, or 2 when none matches. For
	 * example, an unknown string gives 2.
	 */
	public int getSpinnerPosition(String viewType){
		
		String[] viewArray=getResources().getStringArray(R.array.spinner_types_array);
		int position = 2;
		for(int i = 0; i < viewArray.length; i++)
		{
			if(viewArray[i].equals(viewType))
			{
				position = i;
			}
		}
		return position;
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case 0:
            dialog = _datepickerDialog;
            break;
        default:
            dialog = null;
        }
        return dialog;
    }
	
	/**
	 * Copies the given date into Globals.viewPagerBeginCalendar, so the caller's Calendar is not
	 * shared. It then re-centres the pager and reselects the view entry, so the spinner leaves
	 * "today" or "goto day".
	 */
	public void gotoDay(Calendar cal)
	{	
		Log.d("weekcal", "Goto day: "+cal.getTime());
		
		Globals.viewPagerBeginCalendar=(Calendar) cal.clone();
		pagerAdapter.resetPosition(pager);
		spinner.setSelection(_position,true);
		_spinnerAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Moves one page with animation by changing the stored offset and targeting
	 * getDefaultPosition() plus that offset. For example, an offset of 3 with next true becomes 4.
	 */
	public void jumpTo(boolean next)
	{
		if(next){
			
			if(getNextView()==null)
				return;
			
		}else{
			if(getPreviousView()==null)
				return;
		}
		pagerAdapter.currentPosition+= (next) ? 1 : -1;
		pager.setCurrentItem(pagerAdapter.getDefaultPosition()+pagerAdapter.currentPosition, true);
		
		// The cast assumes the pager holds WeekView pages. Callers must only use jumpTo while a
		// week view is shown. The early returns above mean nothing moves when there is no
		// neighbour page. The offset has moved, so the target is now the current page.
		WeekView newView =(WeekView) getCurrentView();
		
		newView.showDraggedEventView();
	}
	
	public void reloadView()
	{
		reloadView(null);
	}
	
	/**
	 * Reports true only when the top running task belongs to another package. An empty task list
	 * gives false.
	 */
	private boolean isApplicationBroughtToBackground() {
	    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
	    if (!tasks.isEmpty()) {
	        ComponentName topActivity = tasks.get(0).topActivity;
	        if (!topActivity.getPackageName().equals(getPackageName())) {
	            return true;
	        }
	    }

	    return false;
	}
	
	/**
	 * Refreshes home-screen widgets on API 11 and above, then reloads the current page with the
	 * event and both neighbours without one. Errors from the current page propagate. Errors from
	 * the neighbours are swallowed.
	 */
	public void reloadView(ESCalendarEvent event)
	{
		
		Log.i("hub", "reloadView()");
		
			if (Build.VERSION.SDK_INT >= 11) {
				Globals.updateAllWidgets(getAllWidgetIds());
			}
			getCurrentView().reloadData(event);
			try{
				if (getPreviousView() != null){
					getPreviousView().reloadData(null);
				}
				if (getNextView() != null){
					getNextView().reloadData(null);
				}
			}catch(Exception e) {
				
			}
		
	}
	
	public ViewInterface getCurrentView(){
		// instantiateItem is used as a lookup for the page at the adapter's current position.
		return (ViewInterface) pagerAdapter.instantiateItem(pager, pagerAdapter.getCurrentPosition());
	}
	public ViewInterface getPreviousView(){
		// Returns null at position 0, and getNextView returns null at the last position, so
		// callers must null-check both.
		return (pagerAdapter.getCurrentPosition()==0) ? null : (ViewInterface) pagerAdapter.instantiateItem(pager, pagerAdapter.getCurrentPosition()-1);
		
	}
	public ViewInterface getNextView(){
		return (pagerAdapter.getCurrentPosition()==pagerAdapter.getCount()-1) ? null : (ViewInterface) pagerAdapter.instantiateItem(pager, pagerAdapter.getCurrentPosition()+1);
	}
	public void updateHeaderSpinner(){
		
	
	}
	public void animateSlider(){
		rootLayout.animateToggle(sliderLayout);
	}
	
	/**
	 * Reloads colours and resets the adapter to the view type at _position. It then refreshes the
	 * spinner entries, the pager pages and the action bar, in that order.
	 */
	public void reloadViewPager() {
		String[] viewArray=getResources().getStringArray(R.array.spinner_types_array);
		
		Log.v("weekcal","-> reloadViewPager() for "+viewArray[_position]+" ("+_position+")");
		
		//Reload autocolors for today button
		ColorFactory.loadAutoColors(this);
		
		pagerAdapter.setViewType(viewArray[_position]);
		_spinnerAdapter.objects = viewArray;
		
		_spinnerAdapter.notifyDataSetChanged();
		
		pager.getAdapter().notifyDataSetChanged(); 
		Globals.actionBar.reload();
	    
	}
	public void clickStorelistHandler(View v)
	{
		Log.i("weekcal", "clickStorelistHandler");
	}


	@Override
	public void onStart() {
		
		super.onStart();
        
	}
	  
	@Override
	public void onStop() {
		super.onStop();
		
	}

	@Override
    protected void onDestroy() {
		Log.d("WEEKCAL","MAIN ACTIVITY ON DESTROY");
		// Removes this instance from ActivityHelper.activities, whose size onKeyDown checks.
		ActivityHelper.remove(this);
		super.onDestroy();
	}
	
	@Override
	public void onPause()
	{
		Log.d("WEEKCAL","MAIN ACTIVITY ON PAUSE");
		super.onPause();
		
		// This work is done only when another app has come to the front, not for every pause such
		// as opening this app's own activities.
		if(isApplicationBroughtToBackground())
		{
			_appInBackground=true;
			if(Globals.Freemium)
			{
				
				// Reads the stored count and writes it back plus one, so a stored 4 becomes 5. If
				// the key is absent, no count is written, but hasClosedApplicationKey is still set
				// to true.
				Globals.FreemiumLaunchCount = 0;
	            if (PreferenceManager.getDefaultSharedPreferences(Globals.mainActivity).contains(Globals.FreemiumLaunchCountKey)) { // Check if we got a key called something in the Preferences.
	            	
	           	 Globals.FreemiumLaunchCount = PreferenceManager.getDefaultSharedPreferences(Globals.mainActivity).getInt(Globals.FreemiumLaunchCountKey, 0); // Got it, set launchCount to that value.
	           	 }
	            
	            if (PreferenceManager.getDefaultSharedPreferences(Globals.mainActivity).contains(Globals.FreemiumLaunchCountKey)) { // Only increase the count when the key exists.
		           	 PreferenceManager.getDefaultSharedPreferences(Globals.mainActivity).edit().putInt(Globals.FreemiumLaunchCountKey, Globals.FreemiumLaunchCount+1).commit();
		           	 
	           	 }
	           	 PreferenceManager.getDefaultSharedPreferences(Globals.mainActivity).edit().putBoolean(Globals.hasClosedApplicationKey, true).commit();
	           	
			}
			

		}	
	}
	
	@Override
	public void onResume() {
		super.onResume();	
		
		getAllWidgetIds();
		
		//Check each resume the application launch stats
		if(Globals.Freemium){
			
			if(PreferenceManager.getDefaultSharedPreferences(this).contains(Globals.FreemiumLaunchCountKey)){
				
   				// The popup checks run only after a real return from the background, as marked in
   				// onPause. Posting to the root layout delays them until the view is attached.
   				if(PreferenceManager.getDefaultSharedPreferences(Globals.mainActivity).getBoolean(Globals.hasClosedApplicationKey, false))
				{
					
					findViewById(R.id.rootLayout).post(new Runnable() {
		        		public void run() {
		        			
		        			
		        			int launchedCount = PreferenceManager.getDefaultSharedPreferences(Globals.mainActivity).getInt(Globals.FreemiumLaunchCountKey, 0);
		        			Timers.checkRatePopup(launchedCount);
		        			Timers.checkSharePopup(launchedCount);
		        			// The nag screen is checked only up to Globals.dontShowNagScreenAfter.
		        			// The stored date string is read, with "No Calendar" as the fallback.
		        			if(!DateFactory.getCalendarInstance().after(Globals.dontShowNagScreenAfter))
		        				Timers.checkNagScreenPopup(PreferenceManager.getDefaultSharedPreferences(Globals.mainActivity).getString(Globals.showNogScreenOnDateKey, "No Calendar"));
		        			
		        			PreferenceManager.getDefaultSharedPreferences(Globals.mainActivity).edit().putBoolean("hasClosedApplication", false).commit();		  
		        			
		        		} }
		        	); 
					
				}
				
				
			}	            
 
			
			// On the first freemium launch, the nag date is stored as Date.toString of today plus
			// Globals.showNagScreenInterval days.
			if(PreferenceManager.getDefaultSharedPreferences(Globals.mainActivity).getBoolean("firstlaunch", true))
			{
				//On the first launch, store the date on which the nag screen is shown
				Calendar cal=DateFactory.getCalendarInstance();
				cal.add(Calendar.DAY_OF_YEAR, Globals.showNagScreenInterval); // nag screen date is N days from now
				
				PreferenceManager.getDefaultSharedPreferences(Globals.mainActivity).edit().putString(Globals.showNogScreenOnDateKey, cal.getTime().toString()).commit();
				
				PreferenceManager.getDefaultSharedPreferences(Globals.mainActivity).edit().putBoolean("firstlaunch", false).commit();
			}
			
			

		}
		
		//Update show or not the calendar store button
		boolean showCalendarStoreButton = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("settings:general:show_calstore_button", true);
		// The calendar store button follows its setting, which defaults to shown.
		if (showCalendarStoreButton){
			_btnCalStore.setVisibility(View.VISIBLE);
		}else{
			_btnCalStore.setVisibility(View.GONE);
		}
		
		
		// Views are reloaded only after a background return, and the flag is always cleared
		// afterwards.
		if(_appInBackground)
		{
			reloadView();
		}
		_appInBackground=false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    
        // Returning false here and in the two methods below means no options menu appears. The
        // menu key is handled in onKeyDown instead.
        return false;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    
        return false;
    }
    
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
    	
      
        return false;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      
    	boolean handled=false;
    
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	
        	// Back first hides a visible action bar when this is the only tracked activity, then
        	// closes an open slide menu. Otherwise it falls through to the default handling.
        	if(Globals.actionBar.isVisible() && ActivityHelper.activities.size()==1){
        		Globals.actionBar.hide();
        		return handled;
        	}
        	
        	if (rootLayout._blOpen){
        		ImageButton btnMenu=(ImageButton) findViewById(R.id.btnMenu);
    			btnMenu.performClick();
    			return handled;
        	}
    	
        }else if(keyCode == KeyEvent.KEYCODE_MENU)
        {
        	
        	Log.i("ui", "onKeyDown KeyEvent.KEYCODE_MENU");
        	
        		// The menu key always toggles the slide panel through btnMenu's listener.
        		ImageButton btnMenu=(ImageButton) findViewById(R.id.btnMenu);
    			btnMenu.performClick();
    			return handled;
		     
		}
	     
		handled=super.onKeyDown(keyCode, event);
	     

        return handled;
    }
    
    /**
     * These thresholds are compared with raw MotionEvent pixel distances and fling velocities in
     * pixels per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 200;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private GestureDetector swipeGestureDetector;
    
    /**
     * Collects the widget ids of both widget providers into one list. The list is empty when no
     * widgets are placed.
     */
    private ArrayList<Integer> getAllWidgetIds(){
    	Class[] widgetProviders = new Class[] {SmallWidgetProvider.class, LargeWidgetProvider.class};
    	
    	ArrayList<Integer> appids = new ArrayList<Integer>();
    	  for (int i = 0; i < widgetProviders.length; i++) {
    	    int[] ids = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, widgetProviders[i]));
    	    for (int id: ids) {
    	      appids.add(id);
    	    }
    	  }
    	  
    	  return appids;
    }
    
}
