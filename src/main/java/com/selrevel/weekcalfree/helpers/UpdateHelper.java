/*
 * Fetches a JSON update notice when constructed and shows it once in a dialog. The highest id
 * already shown is kept under "updateID" in the default shared preferences, and only a larger id
 * is shown and then stored. Title, message and link may come from a nested object keyed by the
 * current language. The OK button opens the "ctaurl" link with `ACTION_VIEW`. Load and parse
 * errors are swallowed silently.
 */
package com.selrevel.weekcalfree.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.selrevel.weekcalfree.R;
import com.telnetro.events.JSONLoaderEvent;
import com.telnetro.loaders.JSONLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateHelper {
	private Context _context;
	/**
	 * Highest update id already shown; 0 when none is stored.
	 */
	private int _lastID = 0;
	
	public UpdateHelper(Context c) {
		_context = c;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		
		_lastID = prefs.getInt("updateID", 0);
		
		JSONLoader jl = new JSONLoader(new JSONLoaderEvent() {
			@Override
			public void onJSONLoaded(JSONObject json) {
				try {
					int id = json.getInt("id");
					
					// Example: stored 4 and received 5, so the notice is shown and 5 is saved.
					// Receiving 5 again is then skipped.
					if(id > _lastID) {
						//show the update
						_show(json);
						
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
						prefs.edit().putInt("updateID", id).commit();
						_lastID = id;
					}
				} catch(Exception exc) {
				}
			}
	
			@Override
			public void onJSONError(Exception ex) {
			}
		});
		
		// The app_version string resource is sent as a query parameter.
		jl.load("https://updates.example/weekcal/updates.json.php?appversion=" + c.getString(R.string.app_version), false);
	}
	
	private void _show(JSONObject json) throws JSONException {
		String lang = Localization.getLanguage();
		
		//if there is a key = lang, use this one
		if(json.has(lang)) {
			json = json.getJSONObject(lang);
		}
		
		// `json` is reassigned above, so the listener needs this final copy to capture.
		final JSONObject finalJson = json;
		
		AlertDialog.Builder alert = new AlertDialog.Builder(_context);
        
        alert.setTitle(json.getString("title"));
        alert.setMessage(json.getString("message"));

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
    			try {
    				// A missing "ctaurl" is caught below and the click does nothing.
    				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalJson.getString("ctaurl")));
    				_context.startActivity(browserIntent);
    			} catch (JSONException e) {

    			}
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	dialog.dismiss();
            }
        });

        alert.create().show();
	}
}
