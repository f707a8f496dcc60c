/*
 * Fields shared by store categories and calendars, so both can go into one result list.
 */
package com.selrevel.weekcalfree.models.calendarstore;

public class CalendarStoreDefaultModel {

	public int id;
	public String title;
	public String imageURL;	
}
