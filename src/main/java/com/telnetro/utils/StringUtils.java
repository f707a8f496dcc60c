package com.telnetro.utils;

import android.util.Patterns;

import java.util.ArrayList;

/**
 * String helpers. A null string passed in gives null (or false) back.
 */
public class StringUtils {
	
	/**
	 * Whether the whole string is one e-mail address, such as jane@mail.example.
	 * 
	 * @param str
	 * @return boolean
	 */
	public static boolean isValidEmail(String str) {
		return str != null && Patterns.EMAIL_ADDRESS.matcher(str).matches();
	}
	
	/**
	 * The string with its first character in upper case: "jane" gives "Jane".
	 * 
	 * @param str
	 * @return String
	 */
	public static String ucFirst(String str) {
		if (str == null || str.length() == 0) {
			return str;
		}
		
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}
	
	/**
	 * Joins the items with separator, but puts lastSeparator before the last one: "1, 2 and 3".
	 * 
	 * @param items
	 * @param separator
	 * @param lastSeparator
	 * @return String, empty for no items
	 */
	public static String specialJoin(ArrayList<String> items, String separator, String lastSeparator) {
		StringBuilder res = new StringBuilder();
		
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) {
				res.append(i == items.size() - 1 ? lastSeparator : separator);
			}
			res.append(items.get(i));
		}
		
		return res.toString();
	}
	
	/**
	 * Removes white space.
	 * 
	 * @param str
	 * @param inner true to also shorten each run of white space inside the string to one space
	 * @param start true to remove the white space at the start
	 * @param end true to remove the white space at the end
	 * @return String
	 */
	public static String trim(String str, boolean inner, boolean start, boolean end) {
		if (str == null) {
			return null;
		}
		
		if (inner) {
			str = str.replaceAll("\\s+", " ");
		}
		if (start) {
			str = str.replaceAll("^\\s+", "");
		}
		if (end) {
			str = str.replaceAll("\\s+$", "");
		}
		
		return str;
	}
}
