/*
 * A list preference whose stored value is set from the chosen position rather than by the
 * framework, with the summary showing the matching entry.
 */
package com.selrevel.weekcalfree.widgets.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

public class CustomListPreference extends ListPreference {
	private CustomListPreference _self = this;

	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// The new value is read as a 1-based position: "3" selects entries[2]. Returning
				// false keeps the framework from storing the raw value, and setValueIndex stores
				// the entry value at that position instead.
				_self.setSummary(_self.getEntries()[Integer.parseInt(newValue
						.toString()) - 1]);
				_self.setValueIndex(Integer.parseInt(newValue.toString()) - 1);
				return false;
			}
		});
	}
}
