package com.telnetro.activity;

import android.app.Activity;

import java.util.ArrayList;

public class ActivityHeap {
	public final static boolean debugMode = false;
	
	// Collect activities
	protected static ArrayList<Activity> items = new ArrayList<Activity>(); 
    
	/**
	 * Returns the item's index. Adding an item already stored returns its existing index and does
	 * not add a duplicate.
	 */
	public static int add(Activity item) {
		int id;
		// Check if item is already collecting in the heap
    	if (items.contains(item)) {
    		// Get item id
    		id = items.indexOf(item);
    	} else {
			// Store new item in heap
			items.add(item);
    		// Get item id
			id = items.size()-1;
    	}
		
		return id;
	}

	public static void clear(Activity item) {
        items.remove(item);
	}
	
	/**
	 * The most recently added item counts as active. Returns null when the heap is empty.
	 */
	public static Activity getActiveActivity() {
		return items.size() == 0 ? null : items.get(items.size() - 1);
	}
	
	public static Activity getPreviousActivity() {
		return items.size() < 2 ? null : items.get(items.size() - 2);
	}
	
	public static void finishAll() {
        finishUntillActivityIndex(0);
	}

	public static void finish() {
		if (items.size() != 0) {
	        getActiveActivity().finish();
		}
	}
	
	// Finishing an activity removes it from the heap, so this pops until only id items remain
	public static void finishUntillActivityIndex(int id) {
	    // Each finish() must call clear, or the size never drops and this loops. Only HeapActivity
	    // does that here.
	    while (items.size() > id) {
	        getActiveActivity().finish();
	    }
	}
}
