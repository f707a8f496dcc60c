package com.selrevel.weekcalfree.layouts;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.selrevel.weekcalfree.R;

/**
 * Rules of the layout files that the code relies on and the compiler does not check.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutRulesTest {

	@Test
	public void eventPopupFindsItsTapButtonWithRelativeLayoutParamsAfterTheEventRowIsInflated() {
		// EventPopup inflates event_popup into popupContent, then casts the params of the first
		// eventPopup_button to RelativeLayout.LayoutParams; Popup and EventPopup cast popupContent's too.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LayoutInflater inflater = LayoutInflater.from(activity);
		View popup = inflater.inflate(R.layout.popup, null);
		LinearLayout content = (LinearLayout) popup.findViewById(R.id.popupContent);
		inflater.inflate(R.layout.event_popup, content);

		assertTrue(content.getLayoutParams() instanceof RelativeLayout.LayoutParams);
		assertTrue(popup.findViewById(R.id.eventPopup_button).getLayoutParams() instanceof RelativeLayout.LayoutParams);
		assertTrue(popup.findViewById(R.id.eventPopup_arrow_up).getLayoutParams() instanceof RelativeLayout.LayoutParams);
	}
}
