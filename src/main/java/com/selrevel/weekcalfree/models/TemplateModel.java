/*
 * Stores an event template as a named row whose event fields live in one JSON text column.
 * createFromCursor reads the id and name and hands the JSON to parseJson, while getContentValues
 * does the reverse through getJSON, so both sides must use the same keys. createFromCalendarEvent
 * copies an existing event into a new template. Alerts are kept as one comma-separated string of
 * minute offsets, and the recurrence rule is parsed from rrule on demand.
 */
package com.selrevel.weekcalfree.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.telnetro.providers.calendars.ESCalendarEvent;
import com.telnetro.providers.calendars.ESCalendarEventAlert;
import com.telnetro.providers.calendars.ESCalendarEventRecurrenceRule;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplateModel {
    
	public static String TEMPLATE_SQL_NAME = "templateName";
	public static String TEMPLATE_SQL_ID = "_id";
	public static String TEMPLATE_SQL_DATA = "templateData";
	/**
	 * Key for the alerts string inside the JSON data; the other JSON keys come from
	 * ESCalendarEvent's constants.
	 */
	public static String TEMPLATE_JSON_ALERTS = "alerts";
	    
	public long id;
	public String title;
    public String eventTitle;
	public String location;
	public String description;
    public int color;
	public String alerts;
	/**
	 * Read and written only when startTime is null, as the alternative to explicit start and end
	 * times.
	 */
	public int duration;
    public int calendarID;
    public String rrule;
    public boolean allday;
	public Date startTime;
	public Date endTime;
	
	private ESCalendarEventRecurrenceRule _rrule = null;
	
	public static TemplateModel createFromCursor(Cursor cursor) {
		TemplateModel model = new TemplateModel();
		model.id = cursor.getLong(cursor.getColumnIndex(TEMPLATE_SQL_ID));
		model.title = cursor.getString(cursor.getColumnIndex(TEMPLATE_SQL_NAME));
		model.parseJson(cursor.getString(cursor.getColumnIndex(TEMPLATE_SQL_DATA)));
		
		return model;
	}
	
	public TemplateModel() {
	    
	}
	
	/**
	 * Builds and returns a separate model and leaves the instance it is called on unchanged.
	 */
	public TemplateModel createModelFromJSON(String json) {
		TemplateModel model = new TemplateModel();
		model.parseJson(json);
		return model;
	}
	
	public static TemplateModel createFromCalendarEvent(ESCalendarEvent event) {
	    TemplateModel model = new TemplateModel();
	    model.eventTitle = event.title;
	    model.description = event.description;
        model.color = event.getColor();
        // calendarID stays 0 when the event has no calendar.
        if (event.calendar != null) model.calendarID = event.calendar.id;
	    model.location = event.location;
	    
	    if (event.isRecurring()) {
	        model.rrule = event.getRecurrenceRule().toString();
	    }
	    
	    // Clones the Dates so the template holds its own copies.
	    model.startTime = (Date) event.getBeginDateCalendar().getTime().clone();
	    model.endTime = (Date) event.getEndDateCalendar().getTime().clone();
	    model.duration = event.getDuration();
        model.allday = event.allDay;
	    
	    // Alerts are copied only when hasAlarm is set, and each alert's minutes are appended in
	    // the order getAlerts returns them.
	    if (event.hasAlarm) {
	        for(ESCalendarEventAlert alert : event.getAlerts()) {
	            model.addAlert(alert.minutes);
	        }
	    }
	    
	    return model;
	}
	
	public void clearAlerts() {
		this.alerts = null;
	}
	
	/**
	 * Appends to the comma-separated list; for example, addAlert(10) then addAlert(30) on a
	 * cleared model gives "10,30".
	 */
	public void addAlert(long mins) {
		if (this.alerts == null) {
			this.alerts = mins+"";
		} else {
			this.alerts += ","+mins;
		}
	}
	
	/**
	 * Splits the stored string back into entries, so "10,30" gives {"10", "30"}, and a null string
	 * gives an empty array rather than null.
	 */
	public String[] getAlerts() {
		return (this.alerts == null ? new String[0] : this.alerts.split(","));
	}
	
	public String toString() {
		return "<TemplateModel> ["+this.id+"] "+this.title+" (title = "+this.eventTitle+", alerts: "+this.alerts+")";
	}
	
    /**
     * Sets only the fields whose keys are present, so absent keys leave existing values alone. Any
     * JSONException, including one from invalid text, is dropped silently: fields assigned before
     * the failure keep their new values and the rest stay unchanged.
     */
    public void parseJson(String json) {
        try {
        	JSONObject obj = new JSONObject(json);
        	
        	if (obj.has(ESCalendarEvent.CALENDARCONTRACT_EVENT_TITLE)) {
            	eventTitle = obj.getString(ESCalendarEvent.CALENDARCONTRACT_EVENT_TITLE);
            }
        	if (obj.has(ESCalendarEvent.CALENDARCONTRACT_EVENT_LOCATION)) location	= obj.getString(ESCalendarEvent.CALENDARCONTRACT_EVENT_LOCATION);
        	if (obj.has(ESCalendarEvent.CALENDARCONTRACT_EVENT_DESCRIPTION)) description = obj.getString(ESCalendarEvent.CALENDARCONTRACT_EVENT_DESCRIPTION);
            if (obj.has(ESCalendarEvent.CALENDARCONTRACT_EVENT_CALENDAR_ID)) calendarID = obj.getInt(ESCalendarEvent.CALENDARCONTRACT_EVENT_CALENDAR_ID);
            if (obj.has(ESCalendarEvent.CALENDARCONTRACT_EVENT_COLOR)) color = obj.getInt(ESCalendarEvent.CALENDARCONTRACT_EVENT_COLOR);
            if (obj.has(ESCalendarEvent.CALENDARCONTRACT_EVENT_RRULE)) rrule = obj.getString(ESCalendarEvent.CALENDARCONTRACT_EVENT_RRULE);
            if (obj.has(ESCalendarEvent.CALENDARCONTRACT_EVENT_ALL_DAY)) allday = obj.getBoolean(ESCalendarEvent.CALENDARCONTRACT_EVENT_ALL_DAY);
        	if (obj.has(TEMPLATE_JSON_ALERTS)) alerts = obj.getString(TEMPLATE_JSON_ALERTS);
        	// Mirrors getJSON: an end time is read only alongside a start time, and duration is
        	// read only when no start time is stored.
        	if (obj.has(ESCalendarEvent.CALENDARCONTRACT_EVENT_DTSTART)) {
        	    startTime = new Date(obj.getLong(ESCalendarEvent.CALENDARCONTRACT_EVENT_DTSTART));
        		if (obj.has(ESCalendarEvent.CALENDARCONTRACT_EVENT_DTEND)) {
        			endTime = new Date(obj.getLong(ESCalendarEvent.CALENDARCONTRACT_EVENT_DTEND));
        		}
        	} else if (obj.has(ESCalendarEvent.CALENDARCONTRACT_EVENT_DURATION)) {
        	    duration = obj.getInt(ESCalendarEvent.CALENDARCONTRACT_EVENT_DURATION);
        	}
        } catch (JSONException e) { }

    }
    
    /**
     * Builds the JSON that parseJson reads back. Null-valued entries such as an unset rrule or
     * alerts drop out, since JSONObject.put removes the key for a null value. On JSONException the
     * error is logged and the partly filled object is returned.
     */
    public JSONObject getJSON() {
    	JSONObject json = new JSONObject();
    	
    	try {
            json.put(ESCalendarEvent.CALENDARCONTRACT_EVENT_TITLE, eventTitle);
            json.put(ESCalendarEvent.CALENDARCONTRACT_EVENT_LOCATION, location);
            json.put(ESCalendarEvent.CALENDARCONTRACT_EVENT_DESCRIPTION, description);
            json.put(ESCalendarEvent.CALENDARCONTRACT_EVENT_CALENDAR_ID, calendarID);
            json.put(ESCalendarEvent.CALENDARCONTRACT_EVENT_COLOR,color);
            json.put(ESCalendarEvent.CALENDARCONTRACT_EVENT_ALL_DAY, allday);
            json.put(ESCalendarEvent.CALENDARCONTRACT_EVENT_RRULE, rrule);
    	    // Writes either explicit times or the duration, never both, which is what lets
    	    // parseJson tell the two forms apart.
    	    if (startTime != null) {
        		json.put(ESCalendarEvent.CALENDARCONTRACT_EVENT_DTSTART, startTime.getTime());
        		if (endTime != null) {
        			json.put(ESCalendarEvent.CALENDARCONTRACT_EVENT_DTEND, endTime.getTime());
        		}
        	} else {
        		json.put(ESCalendarEvent.CALENDARCONTRACT_EVENT_DURATION, duration);
        	}
    		json.put(TEMPLATE_JSON_ALERTS, alerts);
    	} catch (JSONException e) {
    		Log.e("hub", "getJSON: "+e.toString());
    	}
    	return json;
    }
    
    /**
     * Parses rrule on first use and returns the same cached object afterwards, so a later change
     * to rrule is not reflected.
     */
    public ESCalendarEventRecurrenceRule getRecurrenceRule() {
        if (_rrule == null) {
            _rrule = ESCalendarEventRecurrenceRule.createRuleFromRrule(rrule);;
        }
        return _rrule;
    }

	/**
	 * Leaves out id, so only the template name and its JSON text are written; getJSON is built a
	 * second time for the log line.
	 */
	public ContentValues getContentValues() {
		ContentValues vals = new ContentValues();
		vals.put(TemplateModel.TEMPLATE_SQL_NAME, this.title);
		vals.put(TemplateModel.TEMPLATE_SQL_DATA, getJSON().toString());
		
		Log.i("hub", getJSON().toString());
		
		return vals;
	}
}
