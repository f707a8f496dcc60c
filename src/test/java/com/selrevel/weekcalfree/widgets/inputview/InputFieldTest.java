/*
 * Builds an InputField from XML-style attributes and checks that the text attribute fills its
 * EditText and that the type value time selects the date-time input class with its time variation.
 */
package com.selrevel.weekcalfree.widgets.inputview;

import static org.junit.Assert.assertEquals;

import android.text.InputType;
import android.util.AttributeSet;

import com.selrevel.weekcalfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputFieldTest {

	@Test
	public void readsTextAndTimeType() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.text, "10:30")
				.addAttribute(R.attr.type, "time")
				.build();
		InputField field = new InputField(RuntimeEnvironment.getApplication(), attrs);
		assertEquals("10:30", field.getEditText().getText().toString());
		// The expected input type is the OR of the class and the variation flags, so both must be
		// set.
		assertEquals(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME, field.getEditText().getInputType());
	}
}
