package com.telnetro.utils;

import java.util.ArrayList;

/**
 * Array helpers. Every method returns a new array and leaves the one passed in untouched; a null
 * array counts as an empty one.
 */
public class ArrayUtils {
	
	/**
	 * Copy of the array with the element appended at the end.
	 * 
	 * @param array
	 * @param element
	 * @return int[]
	 */
	public static int[] addElementToIntegerArray(int[] array, int element) {
		int length = (array == null) ? 0 : array.length;
		int[] res = new int[length + 1];
		
		if (length > 0) {
			System.arraycopy(array, 0, res, 0, length);
		}
		res[length] = element;
		
		return res;
	}
	
	/**
	 * Copy of the array with the element appended at the end, so indexes into the old array stay
	 * valid.
	 * 
	 * @param array
	 * @param element
	 * @return String[]
	 */
	public static String[] addElementToStringArray(String[] array, String element) {
		int length = (array == null) ? 0 : array.length;
		String[] res = new String[length + 1];
		
		if (length > 0) {
			System.arraycopy(array, 0, res, 0, length);
		}
		res[length] = element;
		
		return res;
	}
	
	public static boolean arrayContainsInteger(int[] array, int value) {
		if (array != null) {
			for (int i : array) {
				if (i == value) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public static String[] arrayListStringToArray(ArrayList<String> list) {
		return list.toArray(new String[list.size()]);
	}
	
	/**
	 * Index of the first item whose text equals value.
	 * 
	 * @param array
	 * @param value
	 * @return index, or -1 when value is null or not in the array
	 */
	public static int getIndexInCharSeqArray(CharSequence[] array, String value) {
		if (array != null && value != null) {
			for (int i = 0; i < array.length; i++) {
				if (array[i] != null && value.equals(array[i].toString())) {
					return i;
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * Index of the first item that equals value.
	 * 
	 * @param array
	 * @param value
	 * @return index, or -1 when value is null or not in the array
	 */
	public static int getIndexInStringArray(String[] array, String value) {
		return getIndexInCharSeqArray(array, value);
	}
	
	/**
	 * Copy of the array without the item at index. An index outside the array gives an unchanged
	 * copy.
	 * 
	 * @param array
	 * @param index
	 * @return CharSequence[]
	 */
	public static CharSequence[] removeFromArray(CharSequence[] array, int index) {
		ArrayList<CharSequence> res = new ArrayList<CharSequence>();
		
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				if (i != index) {
					res.add(array[i]);
				}
			}
		}
		
		return res.toArray(new CharSequence[res.size()]);
	}
}
