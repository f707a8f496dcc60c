/*
 * ArrayAdapter that shows each CalendarStoreDefaultModel in a CalendarStoreListViewRow. The row
 * receives the adapter's purchase helper and store service. Both public fields must be set before
 * the list first draws, because only newly created rows get them.
 */
package com.selrevel.weekcalfree.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.billing.googleplay.InAppPurchaseHelper;
import com.selrevel.weekcalfree.models.calendarstore.CalendarStoreDefaultModel;
import com.selrevel.weekcalfree.services.CalendarStoreService;
import com.selrevel.weekcalfree.widgets.listview.CalendarStoreListViewRow;

import java.util.ArrayList;

public class CalendarStoreListViewAdapter extends ArrayAdapter<CalendarStoreDefaultModel> {
	private Context _context;
	private ArrayList<CalendarStoreDefaultModel> _data;
	
	public InAppPurchaseHelper iabHelper;
	
	public CalendarStoreService service;

	public CalendarStoreListViewAdapter(Context context, ArrayList<CalendarStoreDefaultModel> data) {
		super(context, R.layout.calendarstore_row, data);
		_context = context;
		// getView reads from the same list handed to the ArrayAdapter constructor.
		_data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = null;

		View calendarRowView = convertView;
		// Recycled rows keep the iabHelper and service they got when they were created, and
		// loadData rebinds the model for each position.
		if (calendarRowView == null) {
			calendarRowView = new CalendarStoreListViewRow(_context);
            ((CalendarStoreListViewRow) calendarRowView).iabHelper = iabHelper;
            ((CalendarStoreListViewRow) calendarRowView).service = service;
		}

		((CalendarStoreListViewRow) calendarRowView).loadData(_data.get(position));
		row = calendarRowView;

		return row;
	}

}
