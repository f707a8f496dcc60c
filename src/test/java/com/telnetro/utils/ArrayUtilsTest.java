/*
 * Checks the lookup and array-building helpers in ArrayUtils: index lookups give -1 for an absent
 * or null value, add returns a new, longer array and leaves its argument as it was, and remove
 * drops the element at one index.
 */
package com.telnetro.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArrayUtilsTest {

	@Test
	public void indexIsMinusOneWhenAbsentOrNull() {
		String[] values = {"0", "1", "2"};
		assertEquals(2, ArrayUtils.getIndexInCharSeqArray(values, "2"));
		assertEquals(-1, ArrayUtils.getIndexInCharSeqArray(values, "3"));
		assertEquals(-1, ArrayUtils.getIndexInCharSeqArray(values, null));
		assertEquals(-1, ArrayUtils.getIndexInStringArray(values, "x"));
	}

	@Test
	public void addAppendsToACopyAndRemoveDropsOneIndex() {
		// Projections are extended this way and read by fixed index.
		String[] args = {"_id", "name"};
		assertArrayEquals(new String[] {"_id", "name", "sync1"}, ArrayUtils.addElementToStringArray(args, "sync1"));
		assertEquals(2, args.length);
		// A null array is taken as empty, giving a one-element result.
		assertArrayEquals(new int[] {2}, ArrayUtils.addElementToIntegerArray(null, 2));
		assertArrayEquals(new CharSequence[] {"a", "b"}, ArrayUtils.removeFromArray(new CharSequence[] {"a", "b", "c"}, 2));
	}
}
