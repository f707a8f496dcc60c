/*
 * A plain ListPreference with only the context constructor and no behaviour of its own.
 */
package com.selrevel.weekcalfree.widgets.preferences;

import android.content.Context;
import android.preference.ListPreference;

public class CustomListRow extends ListPreference {
	public CustomListRow(Context context) {
		super(context);
	}
}
