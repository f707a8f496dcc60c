/*
 * A ViewPager whose swiping can be turned off with setPagingEnabled. When it is off, it neither
 * handles nor intercepts touches, and leaves them to its pages.
 */
package com.selrevel.weekcalfree.layouts;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MainViewPager extends ViewPager
{
	private boolean _enabled = true;
	
	public MainViewPager(Context context) {
		super(context);
		_initialize(context);
	}

	public MainViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		_initialize(context);
	}
	
	private void _initialize(Context context)
	{
		
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		if (_enabled)
			return super.onTouchEvent(event);
		else
			return false;
    }
	
	@Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean r = false;
		if (_enabled)
		{
			// If the ViewPager throws, r stays true, so the pager still takes the gesture away
			// from its children.
			r = true;
	        try
	        {
	        	r = super.onInterceptTouchEvent(event);
	        }
	        catch (Exception e)
	        {
	        	
	        }
		}
		
        return r;
    }
	
	public void setPagingEnabled(boolean enabled)
	{
		_enabled = enabled;
	}
}
