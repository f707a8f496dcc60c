package com.telnetro.loaders;

import android.os.AsyncTask;

import com.telnetro.events.ContentLoaderEvent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ContentLoader extends AsyncTask<String, Void, InputStream> {	

	private Exception		_exception;
	private ContentLoaderEvent _event	= null;
	
	protected String  		_src		= null;
	
	/**
	 * Default constructor.
	 */
	public ContentLoader(){
		
	}
	
	/**
	 * Constructor with external url.
	 * @param src
	 */
	public ContentLoader( String src ){
		
		// AsyncTask runs an instance only once, so this object cannot load a second url.
		execute(src);
		
	}
	
	/**
	 * Constructor taking in an external file src and eventlistener object to handle events
	 * @param src
	 * @param event
	 */
	public ContentLoader( String src, ContentLoaderEvent event ){
		
		_event = event;
		execute(src);
		
	}
	
    /**
     * ContentLoader
     * getURL
     * Method to get end file.
     */
    public String getURL() {
    	
    	return _src;
    	
    }
    
    /**
     * ContentLoader
     * doInBackground
     * Method where the main work is done.
     */
    protected InputStream doInBackground(String... urls) {

    	InputStream 		is			= null;
    	
    	// Set on the background thread, so getURL returns null until loading has begun.
    	_src = urls[0];
    	
		try {
			
			URL url = new URL(_src);
			URLConnection conn = url.openConnection();
			conn.connect();
			is = conn.getInputStream();
			
	   	} catch (Exception e) {

	   		_exception = e;
	   			   		
	   	}
		
        return is;
        
    }

    /**
     * ContentLoader
     * onPostExecute
     * Method where the result is returned.
     */
    protected void onPostExecute(InputStream is) {
    	
    	if( is == null ){
    		
    		// A null stream with no recorded exception reports nothing to the listener.
    		if( _exception != null && _event != null )
    			_event.onContentLoadError(this, _exception);
    		
    		_exception = null;
    		return;
    		
    	}
    	
    	if( _event != null )
    		_event.onContentLoaded(this, is);
    	else {
    		try {
    			is.close();
    		} catch (IOException e) {
    		}
    	}
    	
    }		

}
