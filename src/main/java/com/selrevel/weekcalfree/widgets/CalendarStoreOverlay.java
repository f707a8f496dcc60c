/*
 * A LinearLayout subclass with code and XML constructors and an empty onFinishInflate, so it adds
 * no behavior beyond its type.
 */
package com.selrevel.weekcalfree.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CalendarStoreOverlay extends LinearLayout {
	public CalendarStoreOverlay (Context con){
		super(con);
	}
	
	public CalendarStoreOverlay (Context con, AttributeSet attrs){
		super(con, attrs);
	}

	@Override
	protected void onFinishInflate (){
		
	}
	
}
