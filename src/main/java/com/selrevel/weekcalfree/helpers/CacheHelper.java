/*
 * Stores the contents of URLs as files through com.telnetro.io.Cache and stores, for each write, a
 * deletion time in epoch seconds in the database. Both writeCache overloads end in _cacheLoaded,
 * which inserts the row; only the callback-driven overload then notifies the listener. _clearCache
 * deletes every file whose row timestamp is below a cutoff, then deletes those rows. The read
 * methods build a fresh Cache for the URL on each call, so the same URL always maps to the same
 * file.
 */
package com.selrevel.weekcalfree.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.telnetro.events.CacheEvent;
import com.telnetro.io.DatabaseHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

/**
 * Pairs com.telnetro.io.Cache files with rows in the "caches" table that hold each URL's expiry in
 * seconds.
 */
public class CacheHelper {
	private Context _context;
	private OnCacheHelperListener _listener;

	public CacheHelper(Context context) {
		_context = context;
	}

	/**
	 * Removes all cached files whose expiration time has passed.
	 */
	public void checkExpiredCachedFiles() {
				
		Log.i("calendarstore", "checkExpiredCachedFiles()");
		Calendar cal = Calendar.getInstance();
		// Milliseconds divided by 1000 give epoch seconds, the same unit _cacheLoaded writes, so
		// the query compares like with like.
		long timestamp = cal.getTime().getTime() / 1000;
		_clearCache(timestamp);
	}
	
	public void clearCache() {
		// Every stored timestamp is below Long.MAX_VALUE, so every recorded file and row is
		// removed.
		_clearCache(Long.MAX_VALUE);
	}
	
	private void _clearCache(long timestamp) {

		// Get all expired records from the database
		DatabaseHelper db = new DatabaseHelper(_context);
		db.debugModus = true;
		Cursor res = null;
		try {
			db.openDataBase();
			// The comparison is strict: a row whose time equals the cutoff is kept until the next
			// check.
			res = db.getResults("SELECT cacheURL FROM caches WHERE cacheDeleteTimestamp<" + timestamp);
			int urlColumnIndex = res.getColumnIndex("cacheURL");
			
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop
			// body never runs.
			res.moveToFirst();
			while(res.isAfterLast() == false) {
				String url = res.getString(urlColumnIndex);
				
				// Get the filename properly
				com.telnetro.io.Cache cache = new com.telnetro.io.Cache(url, _context);
				cache.debug = false;
				
				// Remove file from cache
				Log.w("calendarstore", "Remove from cache: " + cache.getFile().getAbsolutePath());
				cache.remove();

				res.moveToNext();
			}
			res.close();
			
			// Remove from database
			db.query("DELETE FROM caches WHERE cacheDeleteTimestamp<" + timestamp);
		} catch(Exception e) {
			if(res != null) res.close();
			Log.e("calendarstore", "checkExpiredCachedFiles: " + e.toString());
			e.printStackTrace();
		}
		db.close();
	}
	
	public void setOnCacheHelperListener(OnCacheHelperListener listener) {
		_listener = listener;
	}
	
	public String getCachedFileContents(String url) {
		String s = null;
		// The result is null both when the URL is not cached and when reading fails, and each line
		// gains a trailing newline.
		File file = getCache(url);
		if(file == null) return s;

		try (FileInputStream fin = new FileInputStream(file)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
			StringBuilder sb = new StringBuilder();
			String line;
			while((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			fin.close();
			s = sb.toString();
		} catch(Exception e) {
			Log.e("calendarstore", "getCachedFileContents error: " + e.toString());
		}
		return s;
	}
	
	public File getCache(String url) {
		File f = null;
		if(isCached(url) == false) return f;

		com.telnetro.io.Cache cache = new com.telnetro.io.Cache(url, _context);
		cache.debug = false;
		f = cache.getCached();
		return f;
	}
	
	public boolean isCached(String url) {
		com.telnetro.io.Cache cache = new com.telnetro.io.Cache(url, _context);
		cache.debug = false;
		return cache.isCached();
	}
	
	public void writeCache(String url, String contents, int expirationInSeconds) {
		try {
			com.telnetro.io.Cache cache = new com.telnetro.io.Cache(url, _context);
			cache.debug = false;
			cache.writeToCache(contents);
			// Passing false means this path never calls the listener, because the write has
			// finished when the method returns; if writeToCache throws, no row is inserted.
			_cacheLoaded(url, cache.getFile(), expirationInSeconds, false);
		} catch(Exception e) {
			Log.e("calendarstore", "writeCache error: " + e.toString());
			e.printStackTrace();
		}
	}
	
	public void writeCache(String url, int expirationInSeconds) {
		// The outcome arrives later through these callbacks; an external storage error reaches the
		// listener as onCacheError(null), so listeners must accept a null exception.
		com.telnetro.io.Cache cache = new com.telnetro.io.Cache(url, _context, new CacheEvent() {
			@Override
			public void onCacheReady(File file) {
				_cacheLoaded(url, file, expirationInSeconds, true);
			}
			@Override
			public void onCacheError(Exception e) {
				if(_listener != null) {
					_listener.onCacheError(e); 
				}
			}
			@Override
			public void onCacheExternalStorageError() {
				if(_listener != null) {
					_listener.onCacheError(null); 
				}				
			}
		});
		cache.debug = false;
		cache.overwrite();
		
	}
			
	private void _cacheLoaded(String url, File file, int exSecs, boolean callListener) {
		// Make record in the database
		Calendar cal = Calendar.getInstance();
		// Example: a write at 1,000,000 s with exSecs 3600 stores 1,003,600, and
		// checkExpiredCachedFiles removes it once the clock passes that second.
		long timestamp = cal.getTime().getTime() / 1000;
		timestamp += exSecs;
		DatabaseHelper db = new DatabaseHelper(_context);	
		try {
			db.openDataBase();
			ContentValues cv = new ContentValues();
			cv.put("cacheURL", url);
			cv.put("cacheDeleteTimestamp", timestamp);
			db.insert("caches", cv);
		} catch(Exception e) {
			Log.e("calendarstore", "_cacheLoaded error: " + e.toString());
			e.printStackTrace();
		}
		db.close();
		
		// The listener runs after the database is closed and even if the insert failed, since the
		// catch above only logs.
		if(_listener != null && callListener) {
			_listener.onCacheReady(file);
		}
	}
	
	public interface OnCacheHelperListener {
		public void onCacheReady(File file);
		public void onCacheError(Exception e);
	}
}
