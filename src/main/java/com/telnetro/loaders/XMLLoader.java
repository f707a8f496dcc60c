/*
 * Fetches an XML document over HTTP on a background thread and delivers its root element to a
 * listener on the main thread. It follows the same flow as the JSON loader. A load overload stores
 * the cache flag and optional POST fields and runs execute once, which an AsyncTask allows only
 * once per instance. doInBackground posts the request and parses the body with a DOM parser, and
 * onPostExecute reports either the root element or the stored exception.
 */
package com.telnetro.loaders;

import android.os.AsyncTask;

import com.telnetro.events.XMLLoaderEvent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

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
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLLoader extends AsyncTask<String, Void, Element> {

	/**
	 * Written by doInBackground on failure; onPostExecute reads it and then resets it to null.
	 */
	private Exception				_exception;
	private XMLLoaderEvent	_callBack;
	private String					_xmlURL;
	private Boolean				_cache	= true;
	private HashMap<String,String> 	_hashMap = null;
	
	public XMLLoader(XMLLoaderEvent callBack){
		
		_callBack = callBack;
		
	}

	/**
	 * The fields are URL-encoded as UTF-8 into the POST body; the shorter overloads leave the map
	 * null, so the POST is sent with no body.
	 */
	public void load(String xmlURL, Boolean cache, HashMap<String,String> postMap){
		
		_hashMap = postMap;
		_cache = cache;
		execute(xmlURL);
		
	}

	public void load(String xmlURL, Boolean cache){
		
		_cache = cache;
		execute(xmlURL);
		
	}

	public void load(String xmlURL){
		
		load(xmlURL,true);
		
	}
	
	protected Element doInBackground(String... urls) {
		
		_xmlURL = urls[0];
		
		if( !_cache ){
			
			// For example, "/data.xml" becomes "/data.xml?_cacheBuster=<millis>", and
			// "/data.xml?v=1" gets "&_cacheBuster=<millis>" instead, so every call asks for a new
			// URL.
			if( _xmlURL.indexOf('?') == -1 )
				_xmlURL += "?";
			else 
				_xmlURL += "&";
			
			_xmlURL += "_cacheBuster="+System.currentTimeMillis();
			
		}
		
		Element documentElement = null;
		// It is declared outside the try so the finally block can shut its connection manager down
		// after any failure.
		HttpClient client = null;
		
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
		    // If the 15000 ms connect limit or the 30000 ms read limit runs out, the call throws
		    // into the catch below and the result is null.
		    client = new DefaultHttpClient(httpParameters);
		    HttpPost httpPost = new HttpPost(_xmlURL);
		    
		    if( _hashMap != null ){
		    	
		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);				
			    
				    for (Map.Entry<String,String> pairs : _hashMap.entrySet()) {
				    	
				        nameValuePairs.add(new BasicNameValuePair(pairs.getKey(), pairs.getValue()));
				        
				    }
				    
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				    
		    }
			    
		    HttpResponse response = client.execute(httpPost);
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    
		    // refuse external entities where the parser lets us
		    try {
		    	// Turning off external general and parameter entities stops the parser from
		    	// pulling in outside resources named in the response. If the parser rejects either
		    	// feature, parsing goes on with its defaults.
		    	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    } catch (ParserConfigurationException e) {
		    	// parser does not support these features
		    }
		    
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    InputStream content = response.getEntity().getContent();
		    Document dom;
		    try {
		    	dom = builder.parse( content );
		    } finally {
		    	// The response stream is closed whether parsing succeeds or throws.
		    	content.close();
		    }
		    
		    // Only the root element is returned; the rest of the parsed tree stays reachable
		    // through it.
		    documentElement = dom.getDocumentElement();
		    
		} catch (Exception e) {
			
			// Any failure, whether a timeout, an HTTP error or a parse error, gives a null result
			// that onPostExecute reports through onXMLError.
			_exception = e;
			documentElement = null;
			
		} finally {
			
			if( client != null )
				client.getConnectionManager().shutdown();
			
		}
		
		return documentElement;
		
	}

	protected void onPostExecute(Element documentElement) {
		
		if( documentElement == null ){
			
			if( _callBack != null && _exception != null )
				_callBack.onXMLError( _exception);
			
			// Because the exception is cleared here, a later null result without a new failure
			// reports nothing.
			_exception = null;
			
		} else
			if( _callBack != null )
				_callBack.onXMLLoaded(documentElement);
		
	}
	
}
