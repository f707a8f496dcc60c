/*
 * Holds one purchasable calendar from the store feed. createModelWithJSONObject reads id and
 * purchase_id from the entry's @attributes object and calendar_title and icon from the entry
 * itself, then passes them to createModel. The price text is kept as given and only turned into a
 * number by getPrice.
 */
package com.selrevel.weekcalfree.models.calendarstore;

import java.text.NumberFormat;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarStoreCalendarModel extends CalendarStoreDefaultModel {

	public String url;
	public String price = "";
	public String sku;
	public boolean shared = false;	
	
	public static CalendarStoreCalendarModel createModel(int newId, String newTitle, String newImageURL, String newSKU) {
		CalendarStoreCalendarModel model = new CalendarStoreCalendarModel();
		model.id = newId;
		model.title = newTitle;
		model.imageURL = newImageURL;
		model.sku = newSKU;
		return model;
	}
	
	/**
	 * Returns null if any of the four keys is missing or has the wrong type, because the
	 * JSONException is caught and dropped.
	 */
	public static CalendarStoreCalendarModel createModelWithJSONObject(JSONObject obj) {
		CalendarStoreCalendarModel model = null;
		try {
			model = createModel(obj.getJSONObject("@attributes").getInt("id"),
								obj.getString("calendar_title"),
								obj.getString("icon"),
								obj.getJSONObject("@attributes").getString("purchase_id")
					 );
		} catch (JSONException e) {			
		}
		
		return model;
	}
	
	public double getPrice() {
		double d = 0;
		
		try {
		    // Commas become dots first, so "1,99" is read as "1.99", and the default locale's
		    // currency format then parses it; text it cannot parse, including the empty default,
		    // leaves d at 0.
		    d = NumberFormat.getCurrencyInstance().parse(price.replace(",", ".")).doubleValue();
		}
		catch (ParseException e) {
		}	
		
		return d;
	}
	
	@Override
	public String toString() {
		return "<CalendarStoreCalendarModel> " + " " + title +" (" + sku + ") > " + price;
	}
}
