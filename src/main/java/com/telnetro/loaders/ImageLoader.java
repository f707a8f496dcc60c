package com.telnetro.loaders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.telnetro.events.ImageLoaderEvent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * ImageLoader
 * Class for loading and applying images from external sources.
 */
public class ImageLoader extends AsyncTask<String, Void, Bitmap> {	

	private ImageLoaderEvent	_event	= null;
	private ImageView		_target	= null;
	private String			_src	= null;
	private IOException 	_error 	= null;
	
	/**
	 * ImageLoader
	 * ImageLoader
	 * Constructor with external url.
	 * @param src
	 */
	public ImageLoader( String src ){
		
		execute(src);
		
	}
	
	/**
	 * ImageLoader
	 * ImageLoader
	 * Constructor taking in an imageview to apply the external image to.
	 * @param src
	 * @param imageView
	 */
	public ImageLoader( String src, ImageView imageView ){
		
		_target = imageView;
		execute(src);
		
	}
	
	/**
	 * ImageLoader
	 * ImageLoader
	 * Constructor taking in an external file src and eventlistener object to handle events
	 * @param src
	 * @param event
	 */
	public ImageLoader( String src, ImageView imageView, ImageLoaderEvent event ){
		
		_event = event;
		_target = imageView;
		
		execute(src);
		
	}
	
	/**
	 * ImageLoader
	 * cancel
	 * Cancels the loader. No scope leak.
	 */
	public void cancel() {
		
		// Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so no callback
		// fires; clearing the fields also drops the references to the view and listener.
		this.cancel(true);
		_target = null;
		_event = null;
		
	}
	
	/*
	 * ImageLoader
	 * getTarget
	 * Returns the imageview target of this loader.
	 */
	public ImageView getTarget() {
		
		return _target;
		
	}
	
    /**
     * ImageLoader
     * getURL
     * Method to get end file.
     */
    public String getURL() {
    	
    	return _src;
    	
    }

    /**
	 * ImageLoader
	 * doInBackground
	 * Method where the main work is done.
	 */
    protected Bitmap doInBackground(String... src) {

    	// Read by getURL, which returns null until this line has run.
    	_src = src[0];
    	
    	InputStream is = null;
        
		try { 
			
			URL url = new URL(_src);
		    URLConnection conn = url.openConnection();
		    conn.connect();
		    is = conn.getInputStream();
		    
		} catch (IOException e) { 
			
			// The error is kept only when there is a listener to report it to; otherwise it is
			// dropped.
			if( _event != null )
				_error = e;
			
		} 
		
        try {
        	
        	return BitmapFactory.decodeStream(is);
        	
        } finally {
        	
        	if( is != null ){
        		try { is.close(); } catch (IOException e) { }
        	}
        	
        }
        
    } 
    
    /**
     * ImageLoader
     * onPostExecute
     * Method where the result is returned and callback are dispatched
     */
    protected void onPostExecute(Bitmap image) {

    	// Checked before the image, so a recorded error ends here without touching the view.
    	if( _event != null && _error != null ){
    		
    		_event.onImageLoadError(this, _error);
    		return;
    		
    	}
    	
    	if( image == null )
    		return;
   
    	// The view is set before the listener runs, so the listener sees it already updated.
    	if( _target != null )
    		_target.setImageBitmap(image);
    	
    	if( _event != null )
    		_event.onImageLoaded(this, image);
    	
    }		

}
