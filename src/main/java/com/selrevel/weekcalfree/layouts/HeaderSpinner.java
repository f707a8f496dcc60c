/*
 * A Spinner that also calls its own listener on every setSelection, even when the position stays
 * the same, passing null views and id 0. The two-argument setSelection sets _silent, which the
 * next setSelection clears, so that one call notifies nobody.
 */
package com.selrevel.weekcalfree.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class HeaderSpinner extends Spinner
{
	private boolean _silent = false;
	private OnItemSelectedListener _listener;
	
	public HeaderSpinner(Context context)
	{
		super(context);
	}
	public HeaderSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	public HeaderSpinner(Context context, AttributeSet attrs, int defStyle)
	{
		 super(context, attrs, defStyle);
	}
	
	@Override
	public void setSelection(int position)
	{
		super.setSelection(position);
		if (_listener != null && !_silent)
			_listener.onItemSelected(null, null, position, 0);
		_silent = false;
	}
	
	public void setOnItemSelectedEvenIfUnchangedListener(OnItemSelectedListener listener)
	{
		_listener = listener;
	}
	
	// Selects without notifying the listener.
	public void setSelection(int index, boolean silent)
	{
		_silent = true;
		setSelection(index);
	}
}
