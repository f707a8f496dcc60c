/*
 * Ships a prebuilt SQLite database from the app's assets and offers simple SQL access to it.
 * Construction first decides whether to discard the current database file: it does so on the first
 * run recorded in default preferences, or when no file exists. It then copies the asset of the
 * same name into the database path if no file is there. Callers must call openDataBase next, which
 * opens a separate read-write connection by path; query, getResultCount, getResults and hasColumn
 * refuse to run without it. The empty onCreate and onUpgrade leave the schema entirely to the
 * asset.
 */
package com.telnetro.io;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper{
	/**
	 * This only affects calls made after it is set; the constructor's _create call always sees
	 * false.
	 */
	public boolean debugModus = false;
	private String _name, _path;
	private SQLiteDatabase _db;
	private Context _context;
	
	public DatabaseHelper(Context context) {
		super(context, "db.sqlite", null,  1);
		_create(context, "db.sqlite", false);
	}
	
	public DatabaseHelper(Context context, String dbName) {
		super(context, dbName, null,  1);
		_create(context, dbName, false);
	}
	
	public DatabaseHelper(Context context, String dbName, int version) {
		super(context, dbName, null,  version);
		_create(context, dbName, false);
	}
	
	public DatabaseHelper(Context context, String dbName, int version, boolean overrideDb) {
		super(context, dbName, null,  version);
		_create(context, dbName, overrideDb);
	}
	
	private void _create(Context context, String name, boolean override) {
		if (debugModus) Log.i("hub", "Database: <init>");
		
		// always overwrite database on the first setup
        final boolean PREF_VER = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("databaseSetup", false);
        if (!PREF_VER){
        	// update preferences
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("databaseSetup", true).commit();
            
            override = true;
        }
        
		// A database whose file is not there yet gets the asset as well.
		if (!context.getDatabasePath(name).exists()) override = true;
		
		this._name = name;
		// getWritableDatabase creates an empty file when none exists, so both override checks must
		// come before this line.
		this._path = this.getWritableDatabase().getPath();
		this._context = context;
	    
		if (override) {
			// Deleting the file makes createDataBase's existence check fail, so the asset is
			// copied fresh.
			this.removeDatabase();
		}
		
		try {
	 		this.createDataBase();
	 	} catch (IOException ex) {
	 		throw new Error("Create error: " + ex.toString());
	 	}
	}

	public void createDataBase() throws IOException {
		if (debugModus) Log.i("hub", "Database: createDataBase()");
		this._db = null;
		
		boolean dbExist = _checkDataBase();
	 	// An existing file is kept as is; the asset is copied only when nothing is at _path.
	 	if(!dbExist) {	 		
	 		this._db = this.getReadableDatabase();
	 		this._db.close();
	 		
	 		try {
	 			_copyDataBase();
	 		} catch (IOException e) {
	 			throw new Error("createDataBase(): " + e.toString());
	 		}
	 	}
	}
	
	private boolean _checkDataBase(){
		if (debugModus) Log.i("hub", "Database: _checkDataBase() at path: " + this._path);
		
	 	File dbFile = new File(_path);
	 	return dbFile.exists();
	}
	
	// Copies the bundled database from the assets over the database file
	private void _copyDataBase() throws IOException {
		if (debugModus) Log.i("hub", "Database: _copyDataBase()");
		
    	// The asset must be named exactly like the database, for example db.sqlite for the default
    	// constructor.
    	InputStream myInput = _context.getAssets().open(this._name);
    	try {
    	OutputStream myOutput = new FileOutputStream(_path, false);
    	try {
    	byte[] buffer = new byte[1024];
    	int length;
    
    	while ((length = myInput.read(buffer))>0) {
    		myOutput.write(buffer, 0, length);
    	}
    
    	myOutput.flush();
    	} finally {
    	myOutput.close();
    	}
    	} finally {
    	myInput.close();
    	}
	}
	
	public void removeDatabase() {
		if(this._checkDataBase()){
			if (debugModus) Log.i("hub", "Database: removeDatabase()");
			
			// Deletes by name through the Context, but only if a file exists at the helper's path.
			_context.deleteDatabase(_name);
		}
	}
	
	/**
	 * No tables are made here; the schema and data come from the copied asset.
	 */
	@Override
	public void onCreate(SQLiteDatabase arg) {
		// intentionally empty
	}
	
	public void openDataBase() throws SQLException {
		if (debugModus) Log.i("hub", "Database: openDataBase()");
		
		// This is a second connection, separate from the helper's own; close shuts both.
		this._db = SQLiteDatabase.openDatabase(_path, null, SQLiteDatabase.OPEN_READWRITE);

	}
	
	public boolean isOpen() throws SQLException {
		if (this._db != null) {
			return this._db.isOpen();
		} else {
			return false;
		}
	}
	
	@Override
	public synchronized void close() {
		if (debugModus) Log.i("hub", "Database: close()");
		
		if (this._db != null) {
			this._db.close();
		}
		super.close();
	}

	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
		// intentionally empty
	}
	
	public void query(String sql) throws Exception {
		// Throws Error, so callers that catch Exception do not see the unopened case or SQL
		// failures.
		if(this._db == null) throw new Error("Database not opened, use openDataBase() first then query.");
		
		try {
	  		_db.execSQL(sql);
	  	} catch (SQLException ex) {
	  		throw new Error("query Error: " + ex.toString());
	  	}
	}
	
	public long insert(String table, ContentValues values) {
		// Returns the new row id, or -1 on error, as SQLiteDatabase.insert does; openDataBase must
		// have been called first.
		return this._db.insert(table, null, values);
	}
	
	public void update(String table, ContentValues values, String where) {
		// The where string is used as is, with no bound arguments; a null where updates every row.
		this._db.update(table, values, where, null);
	}
	
	public int getResultCount(String query) throws Exception {
		if(this._db == null) throw new Error("Database not opened, use openDataBase() first then query.");
		
		Cursor cur = null;
		
		try {
			// Only the count is kept; the cursor is closed both on success and on SQLException.
			cur = this._db.rawQuery(query, null);
			int countRows = cur.getCount();
			cur.close();
			return countRows;
	  	} catch (SQLException ex) {
	  		if (cur != null) {
				cur.close();
				cur = null;
	  		}
	  		throw new Error("getResults error: " + ex.toString());
	  	}
	}
	
	public Cursor getResults(String query) throws Exception {
		if(this._db == null) throw new Error("Database not opened, use openDataBase() first then query.");
		
		Cursor cur = null;
		
		try {
			cur = this._db.rawQuery(query, null);
			// The cursor is left on its first row and belongs to the caller, who must close it.
			cur.moveToFirst();
	  	} catch (SQLException ex) {
	  		if (cur != null) {
				cur.close();
	  		}
	  		throw new Error("getResults error: " + ex.toString());
	  	}

		return cur;
	}
	
	public boolean hasColumn(String tableName, String columnToCheck) throws Exception {
		return hasColumn(tableName, columnToCheck, null);
	}
	
	public boolean hasColumn(String tableName, String columnToCheck, String value) throws Exception {
	    try {
	   		boolean found = false;
	   		// Get cursor on the DB
	   		Cursor c = this.getResults("PRAGMA table_info(" + tableName + ")");
	   		c.moveToFirst();
	   		// Loop though all rows
	   		while( !c.isAfterLast() ) { 		
	   			if( c.getString(c.getColumnIndex("name")).equals(columnToCheck) && ( value == null || value.equals(c.getString(c.getColumnIndex("type"))) ) ) {
	   				found = true;
	   				break;
	   			}
	   			c.moveToNext();
	   		}
	   		c.close();
	   		return found;
	   		
	    } catch (Exception e) {
	    	throw e;
	    }
	}
}
