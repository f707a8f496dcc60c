package com.selrevel.weekcalfree.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.selrevel.weekcalfree.R;
import com.telnetro.providers.calendars.ESCalendarEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/**
 * The emoji an event can carry as its icon: an emoji at the start of the title, followed by a
 * space ("🎂 Birthday"). The supported emoji are the drawables named img_emoji_ followed by the hex
 * of every UTF-16 char of the emoji (U+203C is img_emoji_203c, U+1F6C3 is img_emoji_d83ddec3).
 * The picker shows them in six groups: the recently picked ones first, then people, nature,
 * objects, places and symbols.
 */
public class Emojis {

	private static final String DRAWABLE_PREFIX = "img_emoji_";
	private static final String HISTORY_KEY = "emojiHistory";
	private static final int HISTORY_SIZE = 30;

	private static final String[] GROUPS = { "recent", "people", "nature", "objects", "places", "symbols" };
	/**
	 * The group of an emoji by its first code point: from, to (both included), group index. The
	 * first match wins, anything else is a symbol.
	 */
	private static final int[] GROUP_RANGES = {
		0x261D, 0x261D, 1, 0x263A, 0x263A, 1, 0x270A, 0x270C, 1, 0x2764, 0x2764, 1,
		0x1F440, 0x1F487, 1, 0x1F48B, 0x1F48C, 1, 0x1F48F, 0x1F48F, 1, 0x1F491, 0x1F491, 1,
		0x1F493, 0x1F49F, 1, 0x1F4A2, 0x1F4AD, 1, 0x1F600, 0x1F64F, 1,

		0x2600, 0x2601, 2, 0x2614, 0x2614, 2, 0x26A1, 0x26A1, 2, 0x26C4, 0x26C4, 2, 0x2728, 0x2728, 2,
		0x1F300, 0x1F320, 2, 0x1F330, 0x1F344, 2, 0x1F400, 0x1F43F, 2, 0x1F490, 0x1F490, 2, 0x1F525, 0x1F525, 2,

		0x231A, 0x231B, 3, 0x23F0, 0x23F3, 3, 0x260E, 0x260E, 3, 0x2615, 0x2615, 3, 0x26BD, 0x26BE, 3,
		0x26F3, 0x26F3, 3, 0x2702, 0x2702, 3, 0x2709, 0x2709, 3, 0x270F, 0x2712, 3, 0x1F004, 0x1F0CF, 3,
		0x1F345, 0x1F3CA, 3, 0x1F489, 0x1F48A, 3, 0x1F48D, 0x1F48E, 3, 0x1F4A1, 0x1F4A1, 3,
		0x1F4B0, 0x1F4FC, 3, 0x1F50B, 0x1F517, 3, 0x1F526, 0x1F52E, 3, 0x1F6AA, 0x1F6AA, 3,
		0x1F6AC, 0x1F6AC, 3, 0x1F6BD, 0x1F6BD, 3, 0x1F6BF, 0x1F6C1, 3,

		0x2668, 0x2668, 4, 0x2693, 0x2693, 4, 0x26EA, 0x26FD, 4, 0x2708, 0x2708, 4, 0x1F1E6, 0x1F1FF, 4,
		0x1F3E0, 0x1F3F0, 4, 0x1F488, 0x1F488, 4, 0x1F492, 0x1F492, 4, 0x1F5FB, 0x1F5FF, 4,
		0x1F680, 0x1F6A9, 4, 0x1F6B2, 0x1F6B6, 4,
	};

	/** Drawable id by emoji. */
	private static final HashMap<String, Integer> _drawables = new HashMap<String, Integer>();
	/** Group index by emoji. */
	private static final HashMap<String, Integer> _groupIndexes = new HashMap<String, Integer>();
	private static final ArrayList<ArrayList<String>> _groups = new ArrayList<ArrayList<String>>();
	/** The recently picked emoji, newest first. */
	private static final ArrayList<String> _history = new ArrayList<String>();
	/** The longest emoji in UTF-16 chars (a flag is two surrogate pairs). */
	private static int _maxLength = 0;
	private static Context _context;

	static {
		for (int i = 0; i < GROUPS.length; i++) _groups.add(new ArrayList<String>());
		for (Field field : R.drawable.class.getFields()) {
			String name = field.getName();
			if (!name.startsWith(DRAWABLE_PREFIX)) continue;
			String emoji = _emojiFromHex(name.substring(DRAWABLE_PREFIX.length()));
			try {
				_drawables.put(emoji, field.getInt(null));
			} catch (IllegalAccessException e) {
				continue;
			}
			int group = _groupOf(emoji.codePointAt(0));
			_groupIndexes.put(emoji, group);
			_groups.get(group).add(emoji);
			_maxLength = Math.max(_maxLength, emoji.length());
		}
		for (ArrayList<String> group : _groups) Collections.sort(group);
	}

	/**
	 * Keeps the application context for the images and loads the history of picked emoji.
	 */
	public static void init(Context context) {
		_context = context.getApplicationContext();
		synchronized (_history) {
			_history.clear();
			for (String emoji : _preferences().getString(HISTORY_KEY, "").split(" ")) {
				if (_drawables.containsKey(emoji)) _history.add(emoji);
			}
		}
	}

	public static ArrayList<String> getGroups() {
		return new ArrayList<String>(Arrays.asList(GROUPS));
	}

	/**
	 * The emoji of a group in display order. The recent group is the history, newest first.
	 */
	public static ArrayList<String> getEmojisByGroup(String group) {
		if (GROUPS[0].equals(group)) {
			synchronized (_history) {
				return new ArrayList<String>(_history);
			}
		}
		int index = Arrays.asList(GROUPS).indexOf(group);
		return index < 0 ? new ArrayList<String>() : _groups.get(index);
	}

	/**
	 * The group the picker opens on for this emoji; the recent group for none or an unknown one.
	 */
	public static int getGroupIndexFromEmoji(String emoji) {
		Integer group = emoji == null ? null : _groupIndexes.get(emoji);
		return group == null ? 0 : group;
	}

	/**
	 * Puts a picked emoji in front of the history, once, and keeps the newest HISTORY_SIZE.
	 */
	public static void addToHistory(String emoji) {
		String saved;
		synchronized (_history) {
			_history.remove(emoji);
			_history.add(0, emoji);
			while (_history.size() > HISTORY_SIZE) _history.remove(_history.size() - 1);
			saved = TextUtils.join(" ", _history);
		}
		if (_context != null) _preferences().edit().putString(HISTORY_KEY, saved).commit();
	}

	/**
	 * A new drawable for each call, so callers may set its bounds; null for no or an unknown emoji.
	 */
	public static Drawable getEmojiDrawable(String emoji) {
		Bitmap bitmap = getEmojiBitmap(emoji);
		return bitmap == null ? null : new BitmapDrawable(_context.getResources(), bitmap);
	}

	public static Bitmap getEmojiBitmap(String emoji) {
		Integer id = emoji == null ? null : _drawables.get(emoji);
		if (id == null || _context == null) return null;
		return BitmapFactory.decodeResource(_context.getResources(), id);
	}

	/**
	 * The supported emoji at the start of the text, or null. The longest match wins, so a flag or
	 * a keycap is not read as its first char.
	 */
	public static String getEmojiFromString(String s) {
		if (s == null) return null;
		for (int length = Math.min(_maxLength, s.length()); length > 0; length--) {
			String start = s.substring(0, length);
			if (_drawables.containsKey(start)) return start;
		}
		return null;
	}

	public static String getEmojiFromEvent(ESCalendarEvent event) {
		return getEmojiFromString(event.title);
	}

	public static String getEventTitleWithoutEmoji(ESCalendarEvent event, String emoji) {
		return getStringWithoutEmoji(event.title, emoji);
	}

	/**
	 * The text without the emoji at its start and the space after it.
	 */
	public static String getStringWithoutEmoji(String s, String emoji) {
		if (s == null || emoji == null || !s.startsWith(emoji)) return s;
		s = s.substring(emoji.length());
		return s.startsWith(" ") ? s.substring(1) : s;
	}

	public static String getStringWithoutEmoji(String s) {
		return getStringWithoutEmoji(s, getEmojiFromString(s));
	}

	/**
	 * Blank room in front of a title, where the views draw the emoji over the text.
	 */
	public static String getEmojiPrefix() {
		return "    ";
	}

	private static SharedPreferences _preferences() {
		return PreferenceManager.getDefaultSharedPreferences(_context);
	}

	private static int _groupOf(int codePoint) {
		for (int i = 0; i < GROUP_RANGES.length; i += 3) {
			if (codePoint >= GROUP_RANGES[i] && codePoint <= GROUP_RANGES[i + 1]) return GROUP_RANGES[i + 2];
		}
		return 5;
	}

	/**
	 * The emoji a drawable name stands for: a keycap ends in 20e3, surrogate pairs are four hex
	 * digits each, anything else is a single char.
	 */
	private static String _emojiFromHex(String hex) {
		if (hex.length() > 4 && hex.endsWith("20e3"))
			return (char) Integer.parseInt(hex.substring(0, hex.length() - 4), 16) + "\u20e3";
		int first = Integer.parseInt(hex.substring(0, Math.min(4, hex.length())), 16);
		if (hex.length() % 4 != 0 || !Character.isSurrogate((char) first))
			return String.valueOf((char) Integer.parseInt(hex, 16));
		StringBuilder emoji = new StringBuilder();
		for (int i = 0; i < hex.length(); i += 4) emoji.append((char) Integer.parseInt(hex.substring(i, i + 4), 16));
		return emoji.toString();
	}
}
