/*
 * Exercises Emojis: reading a leading emoji off an event title and stripping it with its space,
 * the picker's history group, the group index of every emoji in the other groups, and the bitmap
 * lookup. History and drawables depend on init(app), which the tests call first; a second init
 * call acts as a restart, and the history must survive it.
 */
package com.selrevel.weekcalfree.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EmojisTest {

	/**
	 * Each constant spans more than one char: surrogate pairs, or a sequence of two parts. The
	 * parser must therefore take the whole sequence rather than a single code unit.
	 */
	private static final String CAKE = "\uD83C\uDF82";
	private static final String DOG = "\uD83D\uDC36";
	private static final String FLAG_US = "\uD83C\uDDFA\uD83C\uDDF8";
	private static final String KEYCAP_HASH = "#\u20E3";

	@Test
	public void theLeadingEmojiIsReadWholeAndTakenOffWithItsSpace() {
		assertEquals(FLAG_US, Emojis.getEmojiFromString(FLAG_US + " Trip"));
		assertEquals(KEYCAP_HASH, Emojis.getEmojiFromString(KEYCAP_HASH + " Hash"));
		assertEquals(CAKE, Emojis.getEmojiFromString(CAKE + " Birthday"));
		assertEquals("\u00A9", Emojis.getEmojiFromString("\u00A9 2014"));
		// A bare '#' followed by a space is not an emoji, even though the keycap sequence starts
		// with that character.
		assertNull(Emojis.getEmojiFromString("# 1"));
		// Only a leading emoji counts; one later in the title is ignored.
		assertNull(Emojis.getEmojiFromString("Lunch " + CAKE));
		assertNull(Emojis.getEmojiFromString(null));

		assertEquals("Birthday", Emojis.getStringWithoutEmoji(CAKE + " Birthday"));
		// The two-argument form is given the emoji that was already found.
		assertEquals("Trip", Emojis.getStringWithoutEmoji(FLAG_US + " Trip", FLAG_US));
		// Without a leading emoji the title comes back unchanged.
		assertEquals("Lunch", Emojis.getStringWithoutEmoji("Lunch"));
	}

	@Test
	public void thePickerShowsTheHistoryNewestFirstOnceAndAfterARestart() {
		Application app = RuntimeEnvironment.getApplication();
		Emojis.init(app);
		// Group 0 is the history group, and it is empty on a fresh application.
		String recent = Emojis.getGroups().get(0);
		assertEquals(0, Emojis.getEmojisByGroup(recent).size());

		Emojis.addToHistory(CAKE);
		Emojis.addToHistory(DOG);
		// Adding CAKE again moves it to the front instead of adding a second entry, which gives
		// the order CAKE, DOG.
		Emojis.addToHistory(CAKE);
		assertEquals(Arrays.asList(CAKE, DOG), Emojis.getEmojisByGroup(recent));

		Emojis.init(app);
		assertEquals(Arrays.asList(CAKE, DOG), Emojis.getEmojisByGroup(recent));
	}

	@Test
	public void everySupportedEmojiIsInTheGroupThePickerOpensOn() {
		// There are six groups: history plus five fixed groups, and the loop starts at 1 to skip
		// history.
		assertEquals(6, Emojis.getGroups().size());
		int count = 0;
		for (int i = 1; i < 6; i++) {
			for (String emoji : Emojis.getEmojisByGroup(Emojis.getGroups().get(i))) {
				assertEquals(emoji, i, Emojis.getGroupIndexFromEmoji(emoji));
				count++;
			}
		}
		// Total across the five fixed groups; adding or removing an emoji changes this count.
		assertEquals(838, count);
		// A null emoji maps to group 0.
		assertEquals(0, Emojis.getGroupIndexFromEmoji(null));
	}

	@Test
	public void theImageIsABitmapForAKnownEmojiOnly() {
		Emojis.init(RuntimeEnvironment.getApplication());
		assertTrue(Emojis.getEmojiDrawable(CAKE) instanceof BitmapDrawable);
		// Unknown text and null both give no drawable.
		assertNull(Emojis.getEmojiDrawable("x"));
		assertNull(Emojis.getEmojiDrawable(null));
	}
}
