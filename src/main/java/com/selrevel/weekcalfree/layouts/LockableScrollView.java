/*
 * A ScrollView whose scrolling can be switched off. While it is disabled it takes no touches from
 * its children, ignores gestures that start on itself and stops reporting scroll changes.
 */
package com.selrevel.weekcalfree.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class LockableScrollView extends ScrollView
{
	private boolean _enabled = true;

	public OnScrollListener onScrollListener;
	
	
	public LockableScrollView(Context context)
	{
		super(context);
	}

	public LockableScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_initialize(context);
	}

	public LockableScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		_initialize(context);
	}
	
    private void _initialize(Context context)
    {

    }
    
    public interface OnScrollListener
    {
    	public void onScrollChanged(LockableScrollView scrollView, int x, int y);
    }
    
	public void setScrollingEnabled(boolean enabled)
	{
		_enabled = enabled;
	}
	
	public boolean isScrollable()
	{
		return _enabled;
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // ACTION_DOWN reaches the ScrollView only when scrolling is enabled, so a disabled view
        // returns false and gets no further events of that gesture. Other actions are still passed
        // on. An exception from the ScrollView is logged and reported as not handled.
        boolean value = _enabled;
        switch (ev.getAction())
        {
        	case MotionEvent.ACTION_DOWN:
            	if (_enabled)
            		value = super.onTouchEvent(ev);
            	break;
            default:
            	try
            	{
            		value = super.onTouchEvent(ev);
            	}
            	catch (Exception e)
            	{
            	 Log.e("weekcal","LockableScrollView (onTouchEvent): "+e.toString());
            	 value = false;
            	}
            	break;
        }
        

        
        return value;
    }
    
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
    	// Reports the new left and top offsets to onScrollListener, and only while scrolling is
    	// enabled.
    	if (onScrollListener != null && _enabled)
    		onScrollListener.onScrollChanged(this, l, t);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) 
    {
        return _enabled ? super.onInterceptTouchEvent(ev) : false;
    }

}
