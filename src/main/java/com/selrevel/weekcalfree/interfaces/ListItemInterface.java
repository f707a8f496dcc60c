/*
 * Contract for a list item that builds its own `View` from a possibly reused `convertView` and
 * reports a view type.
 */
package com.selrevel.weekcalfree.interfaces;

import android.content.Context;
import android.view.View;

public interface ListItemInterface {
	public View getView(Context context, View convertView);
	public int getViewType();
	
	public String setToString();
}
