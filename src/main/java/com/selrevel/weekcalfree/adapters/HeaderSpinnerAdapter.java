/*
 * Adapter for the header spinner. The closed spinner shows a date text computed by DateFactory
 * from the selected entry and the current _difference. The drop-down lists the raw entries and
 * darkens the last two. The context must be a WeekCalActivity, since both views cast it to get its
 * layout inflater.
 */
package com.selrevel.weekcalfree.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.WeekCalActivity;
import com.selrevel.weekcalfree.factories.DateFactory;
import com.selrevel.weekcalfree.helpers.SpinnerHelper;
import com.selrevel.weekcalfree.widgets.TextViewAutosize;

public class HeaderSpinnerAdapter extends ArrayAdapter<String> {
	private Context _context;
	public String[] objects;
	private int _difference;
	SpinnerHelper _spinHelp;

	public HeaderSpinnerAdapter(Context context, int textViewResourceId, String[] objects, int difference) {
		super(context, textViewResourceId, objects);
		_context = context;
		this.objects = objects;
		_spinHelp = new SpinnerHelper(_context);
		_difference = difference;
	}

	/**
	 * Does not notify the spinner; the new difference shows the next time getView runs.
	 */
	public void setDifference (int difference) {
		_difference = difference;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is ignored, so the highlight never
		// carries over to other rows.
		View row = ((WeekCalActivity)_context).getLayoutInflater().inflate(R.layout.spinner_drpdwn_row, parent, false);
		
		TextView tv = (TextView)row.findViewById(R.id.txtLeft);
		
		tv.setText(objects[position]);
		
		// Highlight the last two entries
		if(position > getCount() - 3) {
			// With 8 entries, getCount() - 3 is 5, so positions 6 and 7 get the dark background
			// and white text.
			row.setBackgroundColor(Color.argb(80, 0, 0, 0));
			tv.setTextColor(Color.WHITE);
		} 
		
		return row;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = null;

        if(convertView == null){
        	row = ((WeekCalActivity)_context).getLayoutInflater().inflate(R.layout.spinner_visible, parent, false);
        } else {
        	row = convertView;
        }
        
        TextViewAutosize txtVisible = ((TextViewAutosize)row.findViewById(R.id.txtVisible));
        
        // The visible text is computed from the selected entry and the stored difference rather
        // than shown as the raw entry.
        String tv = DateFactory.getSpinnerCalculatedDate(_context, objects[position], _difference);
        
        txtVisible.setText(tv);
        
		return row;
	}
}
