/*
 * Checks three StringUtils helpers: joining a list with a different last separator, accepting only
 * a bare email address, and trimming the ends while keeping inner whitespace.
 */
package com.telnetro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

	@Test
	public void specialJoinPutsLastSeparatorBeforeTheLastItem() {
		assertEquals("1th, 2th and 3th", StringUtils.specialJoin(new ArrayList<String>(Arrays.asList("1th", "2th", "3th")), ", ", " and "));
		// A single item gets no separator at all.
		assertEquals("1th", StringUtils.specialJoin(new ArrayList<String>(Arrays.asList("1th")), ", ", " and "));
	}

	@Test
	public void isValidEmailTakesOnlyABareAddress() {
		assertTrue(StringUtils.isValidEmail("jane@mail.example"));
		assertFalse(StringUtils.isValidEmail("Jane <jane@mail.example>"));
		assertFalse(StringUtils.isValidEmail("jane"));
		assertFalse(StringUtils.isValidEmail(null));
	}

	@Test
	public void trimKeepsInnerSpaceOfAutoColourText() {
		// The leading spaces and the trailing space and tab go while the double space inside
		// stays; the three flags are passed as false, true, true.
		assertEquals("team  meeting", StringUtils.trim("  team  meeting \t", false, true, true));
	}
}
