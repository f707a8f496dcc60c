/*
 * Drives a ViewPager over 365 virtual pages centered on page 182. getItem turns a page into an
 * offset from that center and builds the fragment for the current view type, matched
 * case-insensitively against resource strings. getItemPosition returns POSITION_NONE, so
 * notifyDataSetChanged rebuilds every page, which is how a view type change takes effect.
 * resetPosition jumps back to the center page and resets the shared begin date when the view type
 * differs from the one last recorded.
 */
package com.selrevel.weekcalfree.adapters;

import android.app.Activity;
import android.support.v4.app.FixedFragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.views.AgendaView;
import com.selrevel.weekcalfree.views.DayView;
import com.selrevel.weekcalfree.views.ListViewFragment;
import com.selrevel.weekcalfree.views.MiniMonthView;
import com.selrevel.weekcalfree.views.MonthView;
import com.selrevel.weekcalfree.views.WeekView;

public class ContentPagerAdapter extends FixedFragmentStatePagerAdapter {

	private String _viewType;
	private Activity _activity;
	
	// Current view
	public int currentPosition;

	public ContentPagerAdapter(FragmentManager fm, Activity activity, String viewType) {
		super(fm);
		currentPosition = 0;
		_activity = activity;
		_viewType = viewType;
	}
	
	/**
	 * Set to true only while resetPosition jumps the pager. Fragments built by getItem during that
	 * jump receive false as their creation flag.
	 */
	private boolean _dontCreateView = false;
	
	public void setViewType(String viewType) {
		_viewType = viewType;
	}

	public String getViewType() {
		return _viewType;
	}

	@Override
	public int getCount() {
		// With 365 pages, integer division puts the center at 182, leaving 182 pages to either
		// side.
		return 365;
	}

    public Fragment getItem(int position) {
    	// Offset from the center page: page 184 gives 2, and page 180 gives -2.
    	int pos = position-getDefaultPosition();
    	
    	Fragment frag = null;
    	
    	// A null view type falls back to the week view.
    	if(_viewType == null) {
    		setViewType(_activity.getResources().getString(R.string.week));
    	}
    	
    	Log.d("weekcal", "Load view for: "+pos+" (curview = "+_viewType+", curpos = "+currentPosition+")");
    	
    	String[] viewArray = _activity.getResources().getStringArray(R.array.spinner_types_array);
    	
    	// The day view also matches the first entry of the spinner types array.
    	if(_viewType.equalsIgnoreCase(_activity.getResources().getString(R.string.day)) || _viewType.equalsIgnoreCase(viewArray[0])) {
    		frag = new DayView(pos, !_dontCreateView);
    	} 
    	else if(_viewType.equalsIgnoreCase(_activity.getResources().getString(R.string.week))) {
    		frag = new WeekView(pos, WeekView.TYPE_WEEK, !_dontCreateView);
    	} 
    	else if(_viewType.equalsIgnoreCase(_activity.getResources().getString(R.string.month))) {
    		frag = new MonthView(pos, !_dontCreateView);
    	} 
    	else if(_viewType.equalsIgnoreCase(_activity.getResources().getString(R.string.minimonth))) {
    		frag = new MiniMonthView(pos, !_dontCreateView);
    	}
    	else if(_viewType.equalsIgnoreCase(_activity.getResources().getString(R.string.today))) {
    		// No fragment is created for "today"
    	}   
    	else if(_viewType.equalsIgnoreCase(_activity.getResources().getString(R.string.list))) {
    		// The list fragment always gets true as its last argument, whatever _dontCreateView
    		// holds.
    		frag = new ListViewFragment(pos, "List & Search", true);
    	}
    	else if(_viewType.equalsIgnoreCase(_activity.getResources().getString(R.string.agenda))) {
    		frag = new AgendaView(pos, !_dontCreateView);
    	}

        // Reached for "today" and for any unmatched type; the method then returns null.
        if(frag == null) {
        	Log.e("weekcal", "Empty fragment for viewType: "+ _viewType + " (day = "+ _activity.getResources().getString(R.string.day) +")");
        }
        
        return frag;
    }

	
    /**
     * 365 / 2 gives 182.
     */
    public int getDefaultPosition() { return getCount()/2; }
	
	public void resetPosition(ViewPager pager) {
		// The begin date is reset only when an earlier view type was recorded and it differs from
		// the current one.
		if(Globals.previousSpinnerView != null) {
			if(!_viewType.equals(Globals.previousSpinnerView)) {
				// View type changed, reset the begin date
				Globals.viewPagerBeginCalendar = DateFactory.getCalendarInstance();
			}
		}
		
		Globals.previousSpinnerView = _viewType;

		// 0 means the center page, so getCurrentPosition returns 182 right after a reset.
		currentPosition = 0;
		_dontCreateView = true;
		// Jumps without animation to the center page.
		pager.setCurrentItem(getDefaultPosition(), false);
		_dontCreateView = false;
		
		// Notify that the pages have changed.
		notifyDataSetChanged();
	}
	
	/**
	 * Makes the pager discard every existing page on notifyDataSetChanged, so pages are rebuilt
	 * with the current view type.
	 */
	public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

	public int getCurrentPosition() {
		return (currentPosition + getDefaultPosition());
	}
}
