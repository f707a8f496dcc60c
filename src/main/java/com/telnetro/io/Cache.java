/*
 * Downloads a URL on an AsyncTask worker thread into a file, and reports the outcome through an
 * optional CacheEvent. The file sits under the app cache directory, or under external storage when
 * that is requested and mounted. The constructor picks the directory and maps the URL, or a saveAs
 * name, to a nested local path once. isCached, getCached, remove, writeToCache and the download
 * all share that one File. write starts the task, doInBackground skips the network when the file
 * already exists, and onPostExecute calls onCacheReady or onCacheError.
 */
package com.telnetro.io;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.telnetro.events.CacheEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class Cache extends AsyncTask<String, Void, File> {
	public final static String TAG = "hub";
    public final static int IO_BUFFER_SIZE = 4 * 1024;
    
    public boolean debug = true;
    
	private Context _context;
    private CacheEvent _event;
	private File _file, _cacheDir;
    private Exception _exception = null;
    private boolean _externalStorage = false;
    /**
     * _localFile memoizes the mapped path; once it is set, getLocalFile ignores its argument.
     */
    private String _saveAs = null, _localFile = null, _url = null;
	
	public Cache(String url, Context context) {
		_construct(url, context, null, false, null);
	}

	public Cache(String url, Context context, CacheEvent event) {
		_construct(url, context, event, false, null);
	}

	public Cache(String url, Context context, CacheEvent event, boolean externalStorage) {
		_construct(url, context, event, externalStorage, null);
	}

	public Cache(String url, Context context, CacheEvent event, boolean externalStorage, String saveAs) {
		_construct(url, context, event, externalStorage, saveAs);
	}
	
	private void _construct(String url, Context context, CacheEvent event, boolean externalStorage, String saveAs) {
		_saveAs = saveAs;
		_externalStorage = externalStorage;
		this._url = url;
		this._context = context;
		this._event = event;

		if (_externalStorage) {
			String state = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(state)) {
		        _externalStorage = false;
				_trace("error", "No external storage device found");
	            
				if (_event != null) _event.onCacheExternalStorageError();
	            
	            // Falls back to the internal cache directory below. The caller learns of this
	            // through onCacheExternalStorageError.
		    }
		}
		
		if (!_externalStorage) {
			this._cacheDir = new File(_context.getCacheDir().toString());
	        if(!_cacheDir.exists()) {
	        	_cacheDir.mkdir();
	        }
	    } else {
	    	this._cacheDir = Environment.getExternalStorageDirectory();
	    }

		this._file = _getFile(_saveAs != null ? "http:/" + _saveAs : url);
	}
	
	private void _trace(String type, String msg) {
		if (debug) {
			msg = "[Cache] " + msg;
			
			if (type == "error") {
				Log.e(TAG, msg);
			} else if (type == "info") {
				Log.i(TAG, msg);
			} else if (type == "debug") {
				Log.d(TAG, msg);
			} else if (type == "warning") {
				Log.w(TAG, msg);
			} else {
				Log.v(TAG, msg);
			}
		}
	}
	
	private String getLocalFile(String url) {
		if (_localFile != null) return _localFile;

		url = url.toLowerCase().replaceAll("http://", "").replace("?", "_").replace("&", "_").replace("=", "_");

		if (_externalStorage) {
			url = "cache/" + url;
		}

		_localFile = url;

		return _localFile;
	}

	private File _getFile(String url) {
		String localFile = getLocalFile(url);
		String[] split = localFile.split("/");
		String path = _cacheDir.toString();
		String filename = null;
        
		// Every segment except the last is appended as a directory. For example,
		// "site.com/img/a.png" gives the path <cacheDir>/site.com/img and the filename a.png.
		for (int i = 0; i < split.length; i++) {
			if (i != split.length - 1) {
				path += "/" + split[i];
			} else {
				filename = split[i];
				break;
			}
		}
        
		// If splitting yields no segments, as for a local path of "/", the file is named file.
		if (filename == null || filename == "") {
			filename = "file";
		}
        	
		return new File(path, filename);
	}
	
	public String getURL() {
		return _url;
	}

	public Boolean isCached() {
		return this._file.exists();
	}
	
	/**
	 * An AsyncTask can run only once, so each Cache instance downloads once; a second write or
	 * overwrite on the same instance throws IllegalStateException.
	 */
	public void write() {
		execute(_url); // threaded
	}
	
	public void overwrite() {
		// Deleting first makes doInBackground's isCached check fail, so the download runs again.
		remove();
		write();
	}
	
	public File getCached() {		
		if(!isCached()) {
			_trace("error", "No cache file found for " + _url);
			return null;
		}
		
		return this._file;
	}
	
	public File getFile() {
		return this._file;
	}
	
	public void remove() {
		if(isCached()) {
			_trace("warning", "Cached file is deleted: " + _file.getAbsolutePath());
			_file.delete();
		} else {
			_trace("error", "No cache file found for " + _url);
		}
	}
	
	/**
	 * Writes synchronously on the calling thread, replacing any existing content with the string's
	 * bytes in the platform default charset.
	 */
	public void writeToCache(String body) throws Exception {
		_makeDir(_file);
		
		FileOutputStream fos = new FileOutputStream(_file);
	    
	    try {
	    	fos.write(body.getBytes());
	    	fos.flush();
	    } finally {
	    	fos.close();
	    }
	}
	
	/**
	 * The parameter is not used. Directories come from the memoized local path and are created one
	 * level at a time under _cacheDir, only when the file does not exist yet.
	 */
	private void _makeDir(File file) {
		File cacheFile = null;
		String path = _cacheDir.toString();
		cacheFile = new File(_file.getAbsolutePath());
		String[] split = getLocalFile(_url).split("/");
        
        if(!cacheFile.exists()){
    		new File(path);

			path = _cacheDir.toString();
    		for (int i = 0; i < split.length-1; i++) {
    			path += "/" + split[i];
    			File cTDir = new File(path);
	            cTDir.mkdir();
    		}
        }
	}
	
	@Override
	protected File doInBackground(String... params) {
		String imageUrl = params[0];
        
        // An existing file is returned as is, so a cached URL is never fetched again.
        if (!isCached()) {
        	_makeDir(_file);
        	
			try {
				URL url = new URL(imageUrl);
				URLConnection connection = url.openConnection();    
				connection.setUseCaches(false);
        		connection.connect();
				InputStream inputStream = connection.getInputStream();
				try {
				_file.createNewFile();
				
				FileOutputStream outputStream = new FileOutputStream(_file);
				try {
				
				byte[] buffer = new byte[IO_BUFFER_SIZE];
				int len;
				
				// Copies in 4 KB chunks until read returns -1 at the end of the stream.
				while((len = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, len);
				}
				} finally {
					outputStream.close();
				}
				} finally {
					inputStream.close();
				}
			} catch (Exception e) {
				// The partial file is deleted and _file is set to null, which sends onPostExecute
				// down the error branch.
				_exception = e;
				_file.delete();
				_file = null;
			}
		}
		
		return _file;
	}

	@Override
	protected void onPostExecute(File result) {
		// Runs on the UI thread. A null result carries the stored exception, which is logged,
		// passed to onCacheError and then cleared.
		if (result == null) {
			if (_exception != null) {
				_trace("error", _exception.toString());
				
				if (_event != null) _event.onCacheError(_exception);
			}
			
			_exception = null;
		} else {
			if (_event != null) _event.onCacheReady(result);
		}
	}
}
