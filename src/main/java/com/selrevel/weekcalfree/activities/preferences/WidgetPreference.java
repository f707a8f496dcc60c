/*
 * Lets the user configure one home-screen widget instance. onCreate loads the preference screen,
 * reads the widget id from the launching intent, and fills the theme, duration, start-day and
 * all-day controls from a per-widget SharedPreferences file named by that id. Saving copies the
 * values held in the screen's own store into the per-widget file with commit, which writes
 * synchronously, then broadcasts ACTION_APPWIDGET_UPDATE to LargeWidgetProvider for that id,
 * returns RESULT_OK and finishes. The same save sequence runs from the header done button and from
 * a preference whose key contains "widget_ok_button".
 */
package com.selrevel.weekcalfree.activities.preferences;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.appwidget.providers.LargeWidgetProvider;
import com.selrevel.weekcalfree.widgets.preferences.CustomListPreference;

@SuppressWarnings("deprecation")
public class WidgetPreference extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	
	// Widget Settings
	public static String WIDGET_SETTINGS 	= "WidgetSettings";
	/**
	 * Keys inside the per-widget file. They differ from the preference screen's keys
	 * ("widget_theme" and the like), so saving copies each value across by hand.
	 */
	public static String SETTING_SIZE 		= "WidgetSettingsNormal";
	public static String SETTING_THEME		= "WidgetSettingsTheme";
	public static String SETTING_DURATION 	= "WidgetSettingsDuration";
	public static String SETTING_STARTDAY	= "WidgetSettingsStartDay";
	public static String SETTING_SHOWALLDAY	= "WidgetSettingsShowAllDay";
	
	
	
	   /**
	    * Set in onCreate from the intent extras, falling back to INVALID_APPWIDGET_ID when the
	    * extra is absent.
	    */
	   private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	   /**
	    * Self reference so the anonymous click listener can pass this activity as the Context for
	    * the update intent and open the per-widget file.
	    */
	   private WidgetPreference _widgetPreference;
	   
	   private ImageButton _saveWidget;
	   /**
	    * Prefix of the per-widget file name for both loading and saving. Bundle.getInt without a
	    * default gives 0 when the extra is missing, which would make the file "0WidgetSettings".
	    */
	   private int _appWidgetId;
	   
	   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.settings_widget);
        setContentView(R.layout.settings);
        _widgetPreference = this;
        // The close button from the settings layout is reused as the save button and given a done
        // icon; the click handler must be attached after this assignment.
        _saveWidget = (ImageButton) findViewById(R.id.btnCloseSettings);
        _saveWidget.setImageResource(R.drawable.img_icon_done);
        onSaveWidgetClick();
        
        Bundle extras = getIntent().getExtras();
        
        if (extras != null) {
        	mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // The listener goes on the preference screen's own store, not the per-widget file, and its
        // callback only logs.
        SharedPreferences sp = getPreferenceScreen().getSharedPreferences();	    
        
        sp.registerOnSharedPreferenceChangeListener(this);	   
        _appWidgetId = getIntent().getExtras().getInt(
    			AppWidgetManager.EXTRA_APPWIDGET_ID);
        
        
        // Mode 0 is MODE_PRIVATE. On a first configuration the file is empty, so the defaults
        // below fill the controls.
        SharedPreferences prefs = this.getSharedPreferences(_appWidgetId+WIDGET_SETTINGS, 0);
        
        // Custom list preferences
        CustomListPreference cpfTheme = (CustomListPreference) findPreference("widget_theme");
        // Stored list values are 1-based index strings; getAndSetPreference subtracts one, so "2"
        // selects entry index 1.
        String theme = prefs.getString(SETTING_THEME, "2");
        getAndSetPreference(cpfTheme, theme);
        
        CustomListPreference cpfDuration = (CustomListPreference) findPreference("widget_duration");
        String duration = prefs.getString(SETTING_DURATION, "2");
        getAndSetPreference(cpfDuration, duration);
        
        CustomListPreference cpfStartDay = (CustomListPreference) findPreference("widget_startday");
        String startday = prefs.getString(SETTING_STARTDAY, "1");
        getAndSetPreference(cpfStartDay, startday);
        
        // Checkbox preferences
        CheckBoxPreference chkAllDay = (CheckBoxPreference) findPreference("widget_showallday");
        // The all-day checkbox starts checked when nothing is stored yet.
        boolean showallday = prefs.getBoolean(SETTING_SHOWALLDAY, true);
        getAndSetPreference(chkAllDay, showallday);
	}
	   
	
	/**
	 * Only attaches the listener; the save work runs when the button is pressed.
	 */
	private void onSaveWidgetClick() {
		_saveWidget.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				 Intent startIntent = getIntent();
				 // The broadcast uses the id re-read here with an INVALID_APPWIDGET_ID fallback,
				 // while the file name uses _appWidgetId from onCreate.
				 int nWidgetID = startIntent.getExtras().getInt( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID );
				 Intent intent = new Intent(_widgetPreference, LargeWidgetProvider.class);
		         
		         // Reads the values the user just edited from the screen's store. The defaults
		         // match those in onCreate, plus "3" for the size, which onCreate does not load
		         // into any control.
		         String size 		= getPreferenceScreen().getSharedPreferences().getString("widget_size", "3");
		         String theme		= getPreferenceScreen().getSharedPreferences().getString("widget_theme", "2");
		         
		         String duration 	= getPreferenceScreen().getSharedPreferences().getString("widget_duration", "2");
		         String startAt 	= getPreferenceScreen().getSharedPreferences().getString("widget_startday", "1");
		         
		         boolean showallday = getPreferenceScreen().getSharedPreferences().getBoolean("widget_showallday", true);
		         
		 		/**
		 		* Save to shared preferences
		 		*/
		        SharedPreferences prefs = _widgetPreference.getSharedPreferences(_appWidgetId+WIDGET_SETTINGS, 0);
		        Editor edit = prefs.edit();
		        edit.putString(SETTING_SIZE, size);
		        edit.putString(SETTING_THEME, theme);
		        edit.putString(SETTING_DURATION, duration);
		        edit.putString(SETTING_STARTDAY, startAt);
		        edit.putBoolean(SETTING_SHOWALLDAY, showallday);
		        edit.commit();
		         
		        // The explicit component intent reaches LargeWidgetProvider directly. An
		        // AppWidgetProvider takes the ids for onUpdate from EXTRA_APPWIDGET_IDS, so the
		        // single id is also wrapped in an array.
		        int[] ids = {nWidgetID};
		        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, nWidgetID);
		        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		            
		        sendBroadcast(intent);
		        // A widget configuration activity has to return RESULT_OK with EXTRA_APPWIDGET_ID
		        // for the host to keep the new widget.
		        setResult(RESULT_OK, intent);
		        finish();
			}
			
		});
	}
	
	
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

		// Runs the same save-and-broadcast sequence as the done button.
		if(preference.getKey().contains("widget_ok_button")){
            Intent startIntent = getIntent();
            int nWidgetID = startIntent.getExtras().getInt( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID );
            Intent intent = new Intent(this, LargeWidgetProvider.class);
            
            String size 		= getPreferenceScreen().getSharedPreferences().getString("widget_size", "3");
            String theme		= getPreferenceScreen().getSharedPreferences().getString("widget_theme", "2");
            
            String duration 	= getPreferenceScreen().getSharedPreferences().getString("widget_duration", "2");
            String startAt 	= getPreferenceScreen().getSharedPreferences().getString("widget_startday", "1");
            
            boolean showallday = getPreferenceScreen().getSharedPreferences().getBoolean("widget_showallday", true);
            
    		/**
    		* Save to shared preferences
    		*/
           SharedPreferences prefs = this.getSharedPreferences(_appWidgetId+WIDGET_SETTINGS, 0);
           Editor edit = prefs.edit();
           edit.putString(SETTING_SIZE, size);
           edit.putString(SETTING_THEME, theme);
           edit.putString(SETTING_DURATION, duration);
           edit.putString(SETTING_STARTDAY, startAt);
           edit.putBoolean(SETTING_SHOWALLDAY, showallday);
           edit.commit();

            int[] ids = {nWidgetID};
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, nWidgetID);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

            sendBroadcast(intent);
            setResult(RESULT_OK, intent);
            finish();

        }
		// Returning false lets the default click handling run for every preference.
		return false;}
	

	    @Override
	    @SuppressLint("NewApi")
	    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
	            String key) {
	        Log.d("test", "changed");
	    }
	
	    /**
	     * Matches by exact class, so subclasses of either type are skipped. A list value of "3"
	     * gives setValueIndex(2), and the summary becomes entries[2]; "0" or a non-numeric string
	     * throws instead.
	     */
	    private void getAndSetPreference(Preference preference, Object newValue) {
	    	if(preference.getClass().equals(CustomListPreference.class)) {
	        	((CustomListPreference) preference).setValueIndex(Integer.parseInt((String)newValue)-1);
	        	preference.setSummary(((CustomListPreference) preference).getEntries()[Integer.parseInt((String)newValue)-1]);
	    	}
	    	
	    	if(preference.getClass().equals(CheckBoxPreference.class)) {
	        	((CheckBoxPreference) preference).setChecked((Boolean) newValue);
	    	}
	    }
	
	    private Preference pref;
	    private String summaryStr;
	    String prefixStr;
}
