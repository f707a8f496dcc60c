/*
 * Fetches a JSON object over HTTP on a background thread and hands it to a listener on the main
 * thread. The caller builds it with a listener and calls one load overload, which stores the cache
 * flag and optional form fields and starts the task. doInBackground builds the URL, posts the
 * request and parses the body, and onPostExecute reports either the object or the stored
 * exception. An AsyncTask runs execute only once, so each instance serves one load.
 */
package com.telnetro.loaders;

import android.os.AsyncTask;

import com.telnetro.events.JSONLoaderEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class JSONLoader extends AsyncTask<String, Void, JSONObject> {

	/**
	 * Set by doInBackground on any failure, then read and cleared by onPostExecute.
	 */
	private Exception				_exception;
	private JSONLoaderEvent	_callBack;
	private String					_jsonURL;
	/**
	 * When false, doInBackground appends a timestamp parameter so each request has a distinct URL.
	 */
	private Boolean				_cache	= true;
	private HashMap<String,String> 	_hashMap = null;
	
	public JSONLoader(JSONLoaderEvent callBack){
		
		_callBack = callBack;
		
	}
	
	/**
	 * The fields are sent URL-encoded as UTF-8 in the POST body; a null map sends the POST with no
	 * body.
	 */
	public void load(String jsonURL, Boolean cache, HashMap<String,String> postMap){
		
		_hashMap = postMap;
		_cache = cache;
		execute(jsonURL);
		
	}
	
	public void load(String jsonURL, Boolean cache){
		
		_cache = cache;
		execute(jsonURL);
		
	}
	
	public void load(String jsonURL){
		
		load(jsonURL,true);
		
	}
	
	protected JSONObject doInBackground(String... urls) {
		
		_jsonURL = urls[0];
		
		if( !_cache ){
			
			// For example, "/feed" becomes "/feed?_cacheBuster=<millis>", while "/feed?id=2"
			// becomes "/feed?id=2&_cacheBuster=<millis>".
			if( _jsonURL.indexOf('?') == -1 )
				_jsonURL += "?";
			else 
				_jsonURL += "&";
			
			_jsonURL += "_cacheBuster="+System.currentTimeMillis();
			
		}
		
		JSONObject json = null;
		
		try {
			
			//set the timeout in milliseconds until a connection is established
		    //the default value is zero, that means the timeout is not used
		    int timeoutConnection = 15000;
		    HttpParams httpParameters = new BasicHttpParams();
		    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		    // Set the default socket timeout (SO_TIMEOUT) 
		    // in milliseconds which is the timeout for waiting for data.
		    int timeoutSocket = 30000;
		    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		    HttpClient client = new DefaultHttpClient(httpParameters);
		    // The request is always a POST, even when no fields are given.
		    HttpPost httpPost = new HttpPost(_jsonURL);
		    
		    if( _hashMap != null ){
		    	
		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);				
			    
				    for (Map.Entry<String,String> pairs : _hashMap.entrySet()) {
				    	
				        nameValuePairs.add(new BasicNameValuePair(pairs.getKey(), pairs.getValue()));
				        
				    }
				    
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				    
		    }
			    
			BufferedReader r = null;
			try {
			HttpResponse response = client.execute(httpPost);
			
			r = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			
			StringBuilder total = new StringBuilder();
			String line;
			
			// Lines are joined with no separator, so line breaks in the body are dropped before
			// parsing.
			while ((line = r.readLine()) != null)
				total.append(line);
			
				json = new JSONObject(total.toString());  
			} finally {
				// The nested finally shuts the connection manager down even if closing the reader
				// throws, or if execute failed before the reader existed.
				try {
					if( r != null )
						r.close();
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
				
			} catch (Exception e) {
				
				// Any failure in building, sending, reading or parsing ends here and gives a null
				// result, which onPostExecute reports as an error.
				_exception = e;
				json = null;
				
			}
		
		return json;
		
	}

	protected void onPostExecute(JSONObject json) {
		
		if( json == null ){
			
			if( _callBack != null && _exception != null )
				_callBack.onJSONError( _exception);
			
			// The exception is cleared after it is reported so it cannot be reported again.
			_exception = null;
			
		} else
			if( _callBack != null )
				_callBack.onJSONLoaded(json);
		
	}		

}
