package com.telnetro.loaders;

import android.content.Context;
import android.util.Log;

import com.telnetro.events.CacheEvent;
import com.telnetro.events.ContentLoaderEvent;
import com.telnetro.events.QueueLoaderEvent;
import com.telnetro.io.Cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Stack;

/**
 * Loads the queued urls one at a time, starting the next only from the callback of the previous
 * one, through Cache or ContentLoader.
 */
public class QueueLoader {
	
	public static final String TAG = "hub";
	
	public Boolean debug		= false;
	public Boolean active		= false;
	
	private Boolean _cache;
	private Context _context;
	private Stack<String>			_queue;
	private QueueLoaderEvent	_event;
	private int _queueID = 0;
	
	/**
	 * QueueLoader
	 * QueueLoader
	 * Constructor without a callback object.
	 */
	public QueueLoader(){
		
		_construct(false,null,null);
		
	}
	
	/**
	 * QueueLoader
	 * QueueLoader
	 * Constructor with a callback object to handle queue events.
	 * @param event
	 */
	public QueueLoader( QueueLoaderEvent event ){
		
		_construct(false,null,event);
		
	}
	
	/**
	 * QueueLoader
	 * QueueLoader
	 * Constructor without a callback interface, but including cache and context.
	 * @param cache
	 * @param context
	 */
	public QueueLoader( Boolean cache, Context context ){
		
		_construct(cache,context,null);
		
	}
	
	/**
	 * QueueLoader
	 * QueueLoader
	 * Constructor with callback object and cache, and context param.
	 * @param cache
	 * @param context
	 * @param event
	 */
	public QueueLoader( Boolean cache, Context context, QueueLoaderEvent event ){
		
		_construct(cache,context,event);
		
	}
	
	private void _construct(Boolean cache, Context context, QueueLoaderEvent event){
		
		_event = event;
	    _cache = cache;
	    _context = context;
	    
	}
	
	/**
	 * QueueLoader
	 * _trace
	 * Send traces to the default (LogCat) logger. Only if <strong>debug</strong> is set to <strong>true</strong> will be traced to the logger.
	 * @param type
	 * @param msg
	 */
	private void _trace( String type, String msg ){
		
		if( debug == false ) 
			return;
		
		msg = "[QueueLoader] "+msg;
		
		if( type == "error" ) Log.e( TAG, msg );
		else if( type == "info" ) Log.i( TAG, msg );
		else if( type == "warning" ) Log.w( TAG, msg );
		else Log.v( TAG, msg );
		
	}
	
	/**
	 * QueueLoader
	 * add
	 * Add url to the stack for loading.
	 * @param url
	 */
	public void add( String url ){
		
		if( _queue == null )
			_queue = new Stack<String>();
		
		// Stack.get reads by index from the bottom, so urls load in the order they were added, not
		// last-in first-out.
		_queue.push(url);
		
	}
	
	/**
	 * QueueLoader
	 * start
	 * Starts loading the queue while the queue is not yet finished.
	 */
	public void start(){
		
		if( active ){
			
			_trace("error","Queue is already being processed.");
			return;
			
		}
		
		active = true;
		
		// Decremented because _loadNext increments first; from 0 the first load uses index 0. A
		// later start resumes after the last index loaded, so it loads only urls added since.
		_queueID--;
		
		_loadNext();
		
	}
	
	private void _loadNext(){
		
		_queueID++;
		
		// With three urls, indexes 0, 1 and 2 load and reaching 3 finishes the queue.
		if( _queue == null || _queueID == _queue.size() ){
			
			active = false;
			
			if( _event != null )
				_event.onQueueFinished();
			
			return;
			
		}
		
		if( _cache ){
			
			Cache cache = new Cache( _queue.get(_queueID), _context, new CacheEvent(){

				public void onCacheReady(File file) {
					
					if( _event != null ) {
						
						try {
							
							// Exceptions from opening the file or from the listener are reported
							// as file errors so the queue still moves on.
							_event.onFileLoaded( new FileInputStream( file ) );

						} catch (Exception e) {
							
							try {
								
								_event.onFileError( e );

							} catch (Exception e2) {}
							
						}
						
					}
					
					_loadNext();
					
				}

				public void onCacheError( Exception error ) {
					
					if( _event != null ) {
						
						try {
							
							_event.onFileError( error );

						} catch (Exception e) {}
						
					}
					
					_loadNext();
					
				}
				
			});
			
			cache.debug = debug;
			cache.write();
			
		} else {
		
			// The ContentLoader starts its download from its constructor.
			new ContentLoader( _queue.get(_queueID), new ContentLoaderEvent(){

				public void onContentLoaded(ContentLoader contentLoader,
						InputStream content) {
					
					if( _event != null )
						_event.onFileLoaded( content );
					
					_loadNext();

				}
				
			});			
		
		}
		
	}
	
}
