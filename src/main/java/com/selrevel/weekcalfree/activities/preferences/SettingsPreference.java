/*
 * Main settings screen, built from three preference XML resources. A click on a preference whose
 * key contains "help" opens a web page, a message compose intent, the what's-new screen or the
 * store page. Any other click opens CustomPreferenceScreen, passing the key as the XML resource
 * name to load and the title to show. When this screen is destroyed it reloads the locale and asks
 * the main activity to reload its view pager and slider panel.
 */
package com.selrevel.weekcalfree.activities.preferences;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.WeekCalActivity;
import com.selrevel.weekcalfree.activities.WhatsNewActivity;
import com.selrevel.weekcalfree.helpers.ActivityHelper;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.Localization;

public class SettingsPreference extends PreferenceActivity
{
	private Activity _activity;
	private WeekCalActivity _weekCalAct;	

	@SuppressWarnings("deprecation")
	@Override	
	public void onCreate(Bundle savedInstanceState)
	{	
		ActivityHelper.activities.add(this);
		super.onCreate(savedInstanceState);
		this._activity = this;
		// The main activity is captured at creation so onDestroy can refresh its views.
		this._weekCalAct = Globals.mainActivity;		
		
		addPreferencesFromResource(R.xml.settings_cat_01);
		addPreferencesFromResource(R.xml.settings_cat_02);
		addPreferencesFromResource(R.xml.settings_cat_03);
		
		setContentView(R.layout.settings);
		//fix cache color hint for <= 2.3 versions
		if(Build.VERSION.SDK_INT < 11) this.getListView().setCacheColorHint(0);
		ImageButton closeButton = (ImageButton)findViewById(R.id.btnCloseSettings);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}});			
		Globals.trackPageView("settings_view");
	}

	@SuppressWarnings("deprecation")
	@Override	
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		Log.i("ui","Click preference: "+preference.getKey());
		Intent intent;
		
		// Keys are first matched by substring, so a key containing "help" is handled in this
		// branch and never opens a sub-screen, even when it matches none of the exact keys below.
		if (preference.getKey().contains("help")) {
			if (preference.getKey().equals("settings_help_mail")) {
				Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://helpdesk.example/categories/20106447-Android"));
				startActivity(browserIntent);		
			}else if (preference.getKey().equals("settings_help_twitter")) {
			 	// The message is the tweet string resource with the device model filled in,
			 	// appended to the URI as it is.
			 	String msg = String.format(getString(R.string.tweet_message), Build.MODEL);
				// If no app handles the app-scheme URI, startActivity throws and the catch opens
				// the web form with the same message.
				try	{
									
					intent = new Intent (Intent.ACTION_VIEW , Uri.parse("twitter://post?message=" + msg)); 
					startActivity(intent); 
				}catch(Exception e){
					startActivity(new Intent( 
							Intent.ACTION_VIEW, Uri.parse("http://twitter.com/intent/tweet?text="+msg)));
				}
			}else if (preference.getKey().equals("settings_help_usermanual")) {
				Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.manual.example/help/en2/#home"));
				startActivity(browserIntent);
			}else if (preference.getKey().equals("settings_help_whatsnew")) {
				intent = new Intent(this, WhatsNewActivity.class);
				startActivity(intent);				
			}else if (preference.getKey().equals("settings_help_review")) {
				// getStoreUrl receives two store link prefixes and returns a base, to which the
				// package name is appended.
				Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, 
						Uri.parse(Globals.getStoreUrl("https://play.google.com/store/apps/details?id=", "http://www.amazon.com/gp/mas/dl/android?p=") + getPackageName()));		        
				startActivity(browserIntent);
			}
		}else {
			// The preference key is passed as the XML resource name the sub-screen loads, and the
			// title is passed for its header.
			intent = new Intent(_activity, CustomPreferenceScreen.class);
			intent.putExtra(CustomPreferenceScreen.XML_RESOURCE_NAME, preference.getKey());
			intent.putExtra(CustomPreferenceScreen.PREFERENCE_TITLE, preference.getTitle());

			startActivity(intent);
			
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}		

		// Returning false leaves the framework's default click handling in place.
		return false;
	}
	
	@Override	
	protected void onDestroy()
	{
		// All refresh steps share one try with an empty catch, so an exception in any step skips
		// the remaining ones while super.onDestroy still runs.
		try	{
			ActivityHelper.remove(this);
			Localization.reloadLocale();
			this._weekCalAct.reloadViewPager();
			this._weekCalAct.sliderPanel.reload();
		}catch(Exception e) {
		}
		
		super.onDestroy();

	}	
}
