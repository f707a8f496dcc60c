/*
 * Holds a menu behind a sliding panel. Every child fills the layout except the second, whose left
 * edge sits at _offsetX while its right edge stays at the layout's right. animateToggle runs a
 * Scroller between 0 and _menuWidth, and a Handler callback every 16 ms copies the scroll position
 * into _offsetX and asks for a new layout. initView also stores the screen size and dpi in
 * Globals, which Popup and EventPopup read for placement.
 */
package com.selrevel.weekcalfree.layouts;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.selrevel.weekcalfree.helpers.Globals;

public class RootLayout extends ViewGroup
{
	private Scroller _scroller = null;
	public int _menuWidth = 0;
	private boolean _sliderDone = false;
	private int _offsetX = 0;
	public boolean _blOpen = false;
	public static boolean reloadData=false;
	private Handler _handler;
	private Runnable _r;
	
	public RootLayout (Context context, AttributeSet attrs)
	{
	    super(context, attrs);
	    initView(context);
	}
		
	private void initView(Context context)
	{
		Log.i("weekcal","initView RootLayout");
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		int _width = metrics.widthPixels;
		Globals.screenWidth = metrics.widthPixels;
		Globals.screenHeight = metrics.heightPixels;
		Globals.dpi = metrics.densityDpi;

		Log.i("weekcal","width: "+metrics.widthPixels+", height: "+metrics.heightPixels+", dpi: "+metrics.densityDpi);
		 
		 float SCALE = getContext().getResources().getDisplayMetrics().density;
		 float valueDips = 50;
		 // _menuWidth leaves 50 dp of the panel visible. At 1080 px wide and density 3.0, 50*3+0.5
		 // rounds to 150 px, so _menuWidth is 930.
		 int valuePixels = (int) (valueDips * SCALE + 0.5f);

		 _menuWidth = _width-valuePixels;

		_scroller = new Scroller(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int count = getChildCount();
	    try
	    {
	    
	    for (int i=0; i<count; i++)
	    {
	      View childView = getChildAt(i);
	      // Each child gets the parent's own measure specs, so each is measured to the full size
	      // of the layout.
	      childView.measure(widthMeasureSpec, heightMeasureSpec);
	    }
	    }
	    catch (Exception e)
	    {
	    	
	    }
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{  
	    try
	    { 	      
	      for (int i=0; i<getChildCount(); i++) 
	      {
	        View child = getChildAt(i);
	        
	        child.layout(0, 0, r-l, b-t);
	        
	        // The second child is the sliding panel
	        if(i==1)
	        {
	            child.layout(_offsetX, 0, r-l, b-t);
	        }  
	        else
	            child.layout(0, 0, r-l, b-t);
	      }
	      invalidate();
	    }
	    catch(IllegalStateException e)
	    {
	    	Log.e("weekcal", "onLayout.IllegalStateException : "+e.toString());
	    }  
	}  
	  
	public void animateToggle(View slidePanel)
	{
		Log.i("weekcal","animateToggle");
		int scrStartX = 0;
		int scrDistance = 0;

		// _blOpen changes as soon as the animation starts. In the example, opening scrolls from 0
		// to 930 and closing from 930 back to 0.
		if(_blOpen)
		{
			Log.i("weekcal","currX: "+_scroller.getCurrX()+"currY: "+_scroller.getCurrY());

			scrStartX = _menuWidth;
			scrDistance = -_menuWidth;
			_blOpen = false;
		}
		else
		{
			scrDistance = _menuWidth;
			_blOpen = true;
		}
	  
	    _scroller.startScroll(scrStartX, 0, scrDistance, 0);
	  
	    _handler = new Handler();

	     _r = new Runnable()
		 {
	         public void run()
	         {
	            // Each frame moves the Scroller on and lays the panel out at the new position. The
	            // callback stops posting itself once the Scroller reports that it is finished.
	            if (!_scroller.isFinished())
	            {
	            	_sliderDone  = _scroller.computeScrollOffset();
	            	
	               int _x = _scroller.getCurrX();
	               _offsetX = _x;
	               requestLayout();
	               
	               if (_sliderDone)
	               {
	                  _handler.postDelayed(this, 16); 
	               }            
	            }
	            
	         }
	      };
	  
	    _handler.postDelayed(_r, 16);   
	}  
}
