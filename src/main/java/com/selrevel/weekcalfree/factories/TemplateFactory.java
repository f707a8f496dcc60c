/*
 * Reads and writes the autos and templates tables through DatabaseHelper. Each method opens its
 * own helper, runs one statement, closes its cursor and the helper, and logs failures instead of
 * throwing. Readers return an empty list or null when there are no rows or a failure occurs. add
 * writes the new row id back into the model, and update and remove later select the row by that
 * id. ColorFactory.loadAutoColors takes its auto color rules from getAutos with the "color" type.
 */
package com.selrevel.weekcalfree.factories;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.selrevel.weekcalfree.models.AutoModel;
import com.selrevel.weekcalfree.models.TemplateModel;
import com.telnetro.io.DatabaseHelper;
import com.telnetro.utils.StringUtils;

import java.util.ArrayList;

public class TemplateFactory {
	private Context _context;
	
	public TemplateFactory(Context context) {
		_context = context;
	}
	
	public ArrayList<AutoModel> getAutos() {
		// A null type builds the query without a WHERE clause, so every auto row is returned.
		return getAutos(null);
	}
	
	public ArrayList<AutoModel> getAutos(String type) {
		ArrayList<AutoModel> list = new ArrayList<AutoModel>();
		DatabaseHelper db = new DatabaseHelper(_context);
	
		Cursor cursor = null;
		try {
			db.openDataBase();
			// double quotes inside the quoted value are escaped by doubling them
			cursor = db.getResults("SELECT * FROM autos" + (type != null ? " WHERE autoType=\"" + type.replace("\"", "\"\"") + "\"" : ""));
			
			// On an empty cursor, isAfterLast is already true after moveToFirst, so the loop is
			// skipped and the list stays empty.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				list.add(AutoModel.createFromCursor(cursor));
				cursor.moveToNext();
			}
			
			cursor.close();
		}
		catch(Exception e) {
			if(cursor != null) {
				cursor.close();
			}
			Log.e("hub", e.toString());
		}
		
		// The helper is closed on both the normal path and the error path.
		db.close();
		
		return list;
	}
	
	
	public ArrayList<TemplateModel> getTemplates() {
		ArrayList<TemplateModel> list = new ArrayList<TemplateModel>();
		DatabaseHelper db = new DatabaseHelper(_context);
	
		Cursor cursor = null;
		try {
			db.openDataBase();
			cursor = db.getResults("SELECT * FROM templates");
			
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				list.add(TemplateModel.createFromCursor(cursor));
				cursor.moveToNext();
			}
			
			cursor.close();
		}
		catch(Exception e) {
			if(cursor != null) {
				cursor.close();
			}
			Log.e("hub", e.toString());
		}
		
		db.close();
		
		return list;
	}
	
	
	public TemplateModel getTemplate(int id) {
		TemplateModel model = null;
		
		DatabaseHelper db = new DatabaseHelper(_context);
		Cursor cursor = null;
		
		try {
			db.openDataBase();
			
			cursor = db.getResults("SELECT * FROM templates WHERE " + TemplateModel.TEMPLATE_SQL_ID + "=" + id); 
			cursor.moveToFirst();
			// If several rows share the id, the last one read is kept. The result is null when
			// nothing matches or the query fails.
			while(!cursor.isAfterLast()) {
				model = TemplateModel.createFromCursor(cursor);
				cursor.moveToNext();
			}
			
			cursor.close();
		}
		catch(Exception e) {
			if(cursor != null) {
				cursor.close();
			}
			Log.e("hub", e.toString());
		}
		
		db.close();
		
		return model;
	}
	
	
	public AutoModel getAuto(int id) {
		AutoModel model = null;
		
		DatabaseHelper db = new DatabaseHelper(_context);
		Cursor cursor = null;
		
		try {
			db.openDataBase();
			
			cursor = db.getResults("SELECT * FROM autos WHERE " + AutoModel.AUTO_SQL_ID + "=" + id); 
			cursor.moveToFirst();
			// If several rows share the id, the last one read is kept. The result is null when
			// nothing matches or the query fails.
			while(!cursor.isAfterLast()) {
				model = AutoModel.createFromCursor(cursor);
				cursor.moveToNext();
			}
			
			cursor.close();
		}
		catch(Exception e) {
			if(cursor != null) {
				cursor.close();
			}
			Log.e("hub", e.toString());
		}
		
		db.close();
		
		return model;
	}
	
	
	public void add(TemplateModel template) {
		DatabaseHelper db = new DatabaseHelper(_context);
		try {
			db.openDataBase();
			long id = db.insert("templates", template.getContentValues());
			// The id is assigned only when insert returns without throwing, and later updates and
			// removals rely on it.
			template.id = id;
		} catch (Exception e) {
			Log.e("hub", "add template: " + e.toString());
			e.printStackTrace();
		}
		
		db.close();
	}
	
	public void add(AutoModel model) {
		DatabaseHelper db = new DatabaseHelper(_context);
		try {
			// The match text is trimmed before it is stored, and ColorFactory's case-insensitive
			// substring test later runs against this stored form.
			model.contains = StringUtils.trim(model.contains, false, true, true);
			db.openDataBase();
			long id = db.insert("autos", model.getContentValues());
			model.id = id;
		} catch (Exception e) {
			Log.e("hub", "add auto: " + e.toString());
		}
		
		db.close();
	}
	
	
	public void removeTemplate(TemplateModel model) {
		DatabaseHelper db = new DatabaseHelper(_context);
		
		try {
			db.openDataBase();
			// The row is chosen only by model.id, so the model must carry the id that add
			// assigned.
			db.query("DELETE FROM templates WHERE " + TemplateModel.TEMPLATE_SQL_ID + "=" + model.id);
		}
		catch(Exception e) {
			Log.e("hub", "removeTemplate: " + e.toString());
		}
		
		db.close();
	}
	
	public void removeAutoModel(AutoModel model) {
		removeAutoModel(model.id);
	}
	
	public void removeAutoModel(long autoModelID) {
		DatabaseHelper db = new DatabaseHelper(_context);
		
		try {
			db.openDataBase();
			db.query("DELETE FROM autos WHERE " + AutoModel.AUTO_SQL_ID + "=" + autoModelID);
		}
		catch(Exception e) {
			Log.e("hub", "removeAutoModel: " + e.toString());
		}
		
		db.close();
	}
	
	
	public void updateTemplate(TemplateModel template) {
		DatabaseHelper db = new DatabaseHelper(_context);
		
		try {
			db.openDataBase();
			// Every column comes from getContentValues, and the row is matched on template.id.
			db.update("templates", template.getContentValues(), TemplateModel.TEMPLATE_SQL_ID + "=" + template.id);
		}
		catch(Exception e) {
			Log.e("hub", e.toString());
		}
		
		db.close();
	}
	
	public void updateAuto(AutoModel model) {
		DatabaseHelper db = new DatabaseHelper(_context);
		
		try {
			db.openDataBase();
			// The match text is trimmed the same way as in add before the row is rewritten.
			model.contains = StringUtils.trim(model.contains, false, true, true);
			db.update("autos", model.getContentValues(), AutoModel.AUTO_SQL_ID + "=" + model.id);
		}
		catch(Exception e) {
			Log.e("hub", e.toString());
		}
		
		db.close();
	}
}
