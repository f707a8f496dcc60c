/*
 * Groups calendar events into a bucket bounded either by start and end Dates or by start and end
 * day numbers with a week index, depending on the constructor used. columnCount starts at 1, and
 * events holds the bucket's events. toString prints the bucket's time range, then each event on
 * its own line.
 */
package com.selrevel.weekcalfree.models;

import com.telnetro.providers.calendars.ESCalendarEvent;

import java.util.ArrayList;
import java.util.Date;

public class BucketModel {
    public Date startTime;
    public Date endTime;
    public int startDay;
    public int endDay;
    public int weekIndex;

    /**
     * Starts at 1 whichever constructor runs, since field initializers run before every
     * constructor body.
     */
    public int columnCount = 1;

    // events in this bucket
    public ArrayList<ESCalendarEvent> events;

    public BucketModel() {
        startTime = new Date();
        endTime = new Date();

        events = new ArrayList<ESCalendarEvent>();
    }

    public BucketModel (Date newStart, Date newEnd) {
        startTime = newStart;
        endTime = newEnd;

        events = new ArrayList<ESCalendarEvent>();
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes made through either reference
     * show in both.
     */
    public BucketModel(Date newStart, Date newEnd, ArrayList<ESCalendarEvent> newEvents) {
        startTime = newStart;
        endTime = newEnd;

        events = newEvents;
    }

    public BucketModel(int newStartDay, int newEndDay, ArrayList<ESCalendarEvent> newEvents) {
    	startDay = newStartDay;
    	endDay = newEndDay;
    	
    	events = newEvents;
    }
    
    public BucketModel(int newStartDay, int newEndDay, ArrayList<ESCalendarEvent> newEvents, int newWeekIndex) {
    	startDay = newStartDay;
    	endDay = newEndDay;
    	events = newEvents;
    	weekIndex = newWeekIndex;
    }
    
    /**
     * Needs startTime and endTime set, which only the no-argument and Date constructors do; the
     * day-number constructors leave both null.
     */
    public String toString() {
        String arrString = "Events: ";
        if (events.size() > 0) {
            for (ESCalendarEvent event : events) {
                arrString += "\n [ "+event.id + ": " + event.title + ": " + event.startTime.toString() + " - " + event.endTime.toString() + " ]";
            }
        }
        return "<BucketModel> ("+startTime.toString()+" - "+endTime.toString()+") " + arrString;
    }

}
