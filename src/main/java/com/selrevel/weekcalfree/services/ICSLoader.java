/*
 * Sends one form-encoded HTTP POST and returns the response body as text. The constructor itself
 * starts a background thread, so the request goes out as soon as the object is built, and there is
 * no separate start call. Both ICSLoaderEvent callbacks run on that background thread, so callers
 * that update the UI must post to it themselves.
 */
package com.selrevel.weekcalfree.services;

import android.util.Log;

import com.selrevel.weekcalfree.events.ICSLoaderEvent;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ICSLoader {

	private ICSLoaderEvent _event;
	private Exception _exception;
	private String _src;
	private ArrayList<NameValuePair> _contentValues;

	public ICSLoader(String src, ArrayList<NameValuePair> contentValues, ICSLoaderEvent event) {

		_event = event;
		_contentValues = contentValues;
		
		_src = src;
		final ICSLoader loader = this;

		new Thread() {
			@Override
			public void run() {
				String content = null;
				
				HttpClient httpclient = new DefaultHttpClient();
			    HttpPost httppost = new HttpPost(_src);			    
			    try {
					if (_contentValues != null) {
				    	httppost.setEntity(new UrlEncodedFormEntity(_contentValues));
			    	}
					
			        HttpResponse resp = httpclient.execute(httppost);
			        int statusCode = resp.getStatusLine().getStatusCode();
		            // A status of 400 or above becomes an exception whose message is the response
		            // body. Content stays null, so the exception branch below is taken.
		            if (statusCode >= 400) {
		            	Log.e("calendarstore", "installCalendar error 400 on " + _src + " (" + _contentValues + ")");		                
		                _exception = new Exception(EntityUtils.toString(resp.getEntity()));
		            }
		            else {
		            	content = EntityUtils.toString(resp.getEntity());
		            }
			    } catch (Exception ex) {
			    	_exception = ex;
			    } finally {
			    	// The connection manager is shut down on every path, so each loader's client
			    	// serves exactly one request.
			    	httpclient.getConnectionManager().shutdown();
			    }
			    
			    // Exactly one callback fires when either content or an exception is set. If
			    // neither is set, the caller receives nothing.
			    if (content == null) {
			    	if (_exception != null) {
			    		if (_event != null) 
			    			_event.onICSLoaderException(loader, _exception);
			    	}							
			    } else {
			    	if (_event != null) 
		    			_event.onICSLoaderEventFinished(loader, content);
			    }
			}
		}.start();
	}	
}
