/*
 * Holds one store category from the feed: createModelWithJSONObject takes id from the entry's
 * @attributes object and the title and icon strings, then passes them to createModel.
 */
package com.selrevel.weekcalfree.models.calendarstore;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarStoreCategoryModel extends CalendarStoreDefaultModel {

	public static CalendarStoreCategoryModel createModel(int newId, String newTitle, String newImageURL) {
		CalendarStoreCategoryModel model = new CalendarStoreCategoryModel();
		model.id = newId;
		model.title = newTitle;
		model.imageURL = newImageURL;
		return model;
	}
	
	/**
	 * Returns null if any of the three keys is missing or mistyped, because the JSONException is
	 * caught and dropped.
	 */
	public static CalendarStoreCategoryModel createModelWithJSONObject(JSONObject obj) {
		CalendarStoreCategoryModel model = null;
		try {
			model = createModel(obj.getJSONObject("@attributes").getInt("id"),
								obj.getString("title"),
								obj.getString("icon")								
					 );
		} catch (JSONException e) {
		}
		
		return model;
	}
	
	@Override
	public String toString() {
		return "<CalendarStoreCategoryModel> [" + id + "] " + title;
	}
}
