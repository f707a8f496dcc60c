/*
 * Checks that TextViewAutosize shrinks text that overflows its laid-out width and restores its
 * starting size for text that fits.
 */
package com.selrevel.weekcalfree.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextViewAutosizeTest {

	@Test
	public void aLongHeaderShrinksToFitAndAShortOneGetsItsSizeBack() {
		TextViewAutosize view = new TextViewAutosize(RuntimeEnvironment.getApplication());
		float givenSize = view.getTextSize();
		// The 150-pixel width set here is the bound both for the shrinking and for the measureText
		// check below.
		view.layout(0, 0, 150, 40);

		view.setText("Wednesday 31 December 2014");
		assertTrue(view.getTextSize() < givenSize);
		assertTrue(view.getPaint().measureText(view.getText().toString()) <= 150);

		view.setText("Week 1");
		// A delta of 0 means the size must come back exactly, not approximately.
		assertEquals(givenSize, view.getTextSize(), 0);
	}
}
