/*
 * Shows one solid color as the background of an ImageView, taken from the color XML attribute or
 * set in code, and keeps the value so getColor can return it. onDestroyView detaches the view from
 * its parent, for example so it can be added to another layout.
 */
package com.selrevel.weekcalfree.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selrevel.weekcalfree.R;

public class EventColorView extends ImageView{
	private int _color;
	private AttributeSet _attrs;
	
	public EventColorView(Context con){
		super(con);
		_initialize(con);
	}
	
	public EventColorView (Context con, AttributeSet attrs) {
		super(con, attrs);
		_attrs = attrs;
		_initialize(con);
	}
	
	public EventColorView (Context con, AttributeSet attrs, int defStyle) {
		super(con, attrs, defStyle);
		_attrs = attrs;
		_initialize(con);
	}
	
	private void _initialize(Context con){
		TypedArray ta = con.obtainStyledAttributes(_attrs, R.styleable.EventColorView);
		
		for (int i = 0; i < ta.getIndexCount(); i++) {
			int attr = ta.getIndex(i);
			// Index 0 of the EventColorView styleable is the color attribute
			switch(attr){
			case 0:
				// If the attribute cannot be read as a color, 0 is used, which is fully
				// transparent in ARGB.
				setColor(ta.getColor(attr, 0));
				break;
			}
        }
		ta.recycle();
	}
	
	public void setColor(int color){
		_color = color;
		setBackgroundColor(_color);
	}
	
	public int getColor(){
		return _color;
	}
	
	public void onDestroyView (){
		// A null parent means the view is already detached, so nothing is removed.
		if(getParent() != null){
			((ViewGroup) getParent()).removeView(this);
		}
	}
}
