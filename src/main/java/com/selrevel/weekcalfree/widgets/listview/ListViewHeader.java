/*
 * Section-header entry for the day list adapter, holding just a title string. Each getView call
 * inflates a new header layout, ignoring convertView, and writes the title into it. Two headers
 * are equal when their runtime classes match exactly and their titles are equal.
 */
package com.selrevel.weekcalfree.widgets.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.adapters.ListViewDayAdapter;
import com.selrevel.weekcalfree.interfaces.ListItemInterface;

public class ListViewHeader implements ListItemInterface {
	private String	_title			= "";
	
	public ListViewHeader(String headerTitle) {
		_title = headerTitle;
	}
	
	public String getTitle() {
		return _title;
	}
	
	@Override
	public int getViewType() {
		return ListViewDayAdapter.TYPE_LIST_HEADER;
	}
	
	@Override
	public View getView(Context context, View convertView) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View listViewRow = inflater.inflate(R.layout.listview_header, null);
		TextView title = (TextView) listViewRow.findViewById(R.id.listHeader);
		title.setText(_title);
		return listViewRow;
	}
	
	@Override
	public boolean equals(Object obj) {
		// An exact class comparison means a subclass instance is never equal to this one; obj must
		// be non-null here.
		if (obj.getClass().equals(getClass()))
			return _title.equals(((ListViewHeader) obj)._title);
		else
			return false;
	}
	
	@Override
	public String setToString() {
		return "[ListViewHeader] " + _title;
	}
}
