/*
 * Shows one preference XML picked by name from the launching intent, then runs setup for that
 * screen in executeCustomMethods: it wires change listeners, builds rows for autocolor rules,
 * event templates and writable calendars, and sets summaries. Tapping a row whose key contains
 * "child" opens another instance of this activity for that XML, so screens stack up, and each
 * instance registers itself in ActivityHelper.activities. The close button either saves an
 * autocolor rule or closes the settings stack. The order of calls matters: onCreate sets
 * _closeButton before executeCustomMethods, which may call _enableDoneButton. _rootAdapter is set
 * only in onResume, so listeners that refresh it depend on that having run.
 */
package com.selrevel.weekcalfree.activities.preferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TimePicker;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.activities.CustomColorActivity;
import com.selrevel.weekcalfree.activities.InputActivity;
import com.selrevel.weekcalfree.factories.ColorFactory;
import com.selrevel.weekcalfree.factories.TemplateFactory;
import com.selrevel.weekcalfree.freemium.FreemiumOverlay;
import com.selrevel.weekcalfree.helpers.ActivityHelper;
import com.selrevel.weekcalfree.helpers.Cache;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.PreferenceHelper;
import com.selrevel.weekcalfree.models.AutoModel;
import com.selrevel.weekcalfree.models.ColorModel;
import com.selrevel.weekcalfree.models.TemplateModel;
import com.selrevel.weekcalfree.widgets.TextViewAutosize;
import com.selrevel.weekcalfree.widgets.preferences.ColorPreference;
import com.telnetro.providers.calendars.ESCalendar;
import com.telnetro.providers.calendars.ESCalendarEvent;
import com.telnetro.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Registered in onResume as the shared-preference listener, and attached per preference in
 * executeCustomMethods as the change listener.
 */
public class CustomPreferenceScreen extends PreferenceActivity
implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener
{	

	/**
	 * Intent extra holding the XML resource name, which is resolved with getIdentifier and also
	 * chooses the branch in executeCustomMethods.
	 */
	public static String XML_RESOURCE_NAME = "xml_resource";
	/**
	 * Intent extra holding an autocolor model id as a string, built from a row key in
	 * onPreferenceTreeClick and parsed back in onCreate.
	 */
	public static String AUTO_ID = "autocolor_id";
	/**
	 * Intent extra holding the header title text.
	 */
	public static String PREFERENCE_TITLE = "prefTitle";
	
	private Activity _activity;
	private int _xmlResourceID;
	/**
	 * Set by executeCustomMethods and null until it runs, which is why onResume checks it before
	 * use.
	 */
	private String _resourceName;
	private ImageButton _closeButton;
	/**
	 * Captured on the first onResume; refreshed so that edited summaries redraw.
	 */
	private BaseAdapter _rootAdapter;
	private TemplateFactory _templateFactory;
	/**
	 * Keys whose list summaries are set by hand; built only below API 11.
	 */
	private ArrayList<String>   _listKeys;
	/**
	 * Rows added by code to the templates or autocolors category; null until the first build,
	 * which later runs use to tell a rebuild from the first pass.
	 */
	private ArrayList<Preference> _templatePreferences = null;
	/**
	 * Zero means a new autocolor rule is being made; a positive id means an existing one is being
	 * edited.
	 */
	private int _autoID = 0;
	/**
	 * Held as a field because once it is removed from the screen, findPreference no longer returns
	 * it, and setAutoColorPreference must be able to add it back.
	 */
	private EditTextPreference ep;
	/**
	 * Same role as ep, for the "is" list shown when the rule's condition is availability.
	 */
	private ListPreference lpIs;
	private SharedPreferences _prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		
		// Pushes this screen onto the shared stack that the close button walks; onDestroy removes
		// it.
		ActivityHelper.activities.add(this);
		
		_activity = this;
		getPreferenceManager();
		_prefs = PreferenceManager.getDefaultSharedPreferences(_activity);

		setContentView(R.layout.settings);
		
		// A cache colour hint of 0 stops older list views from painting a solid background behind
		// rows while scrolling.
		if (Build.VERSION.SDK_INT < 11)
		{
			ListView v = getListView();
			v.setCacheColorHint(0);
		}			
		
		_templateFactory = new TemplateFactory(this);

		_closeButton = (ImageButton)findViewById(R.id.btnCloseSettings);
		// On the new or edit autocolor screen this button acts as Done. On any other screen it
		// closes the settings stack and then this screen.
		_closeButton.setOnClickListener(new View.OnClickListener()
		{
		    @Override
		    public void onClick(View v) 
		    {
		    	// check if we're editing an autocolor model
		        if (_resourceName.equalsIgnoreCase("settings_autocolors_new_child"))
		        {
		        	ListPreference lp = (ListPreference)getPreferenceManager().findPreference("settings_autocolors_new_when");
		        	
		        	// The color is read back from preferences, not from the view. NO_COLOR is the
		        	// default used when the key has never been written, so while it is still
		        	// returned, Done saves nothing and the screen stays open.
		        	int color = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(v.getContext()).getString("settings_autocolor_setcolor_button", "-20000000"));
		    	    EditTextPreference ep = (EditTextPreference)getPreferenceManager().findPreference("settings_autocolors_new_query");
		    	    ListPreference lpIs = (ListPreference)getPreferenceManager().findPreference("settings_autocolors_new_is");
		    	    
		        	if (color != ESCalendarEvent.NO_COLOR)
		        	{
		        		AutoModel model;
		        		
		        		// Loading the saved model keeps its id, so updateAuto overwrites it and
		        		// does not add a second copy.
		        		if (_autoID > 0)
		        			model = _templateFactory.getAuto(_autoID);
		        		else
		        			model = new AutoModel();
		        		
		    	    	model.type = "color";
		        		model.when = lp.getValue();
		        		
		        		// This local ep is looked up again, so it is null while the query field is
		        		// off screen in availability mode; in that case the chosen "is" value is
		        		// saved as the match text.
		        		if (ep != null)
		        			model.contains = ep.getText();
		        		else
		        			model.contains = lpIs.getValue();
		        		
		        		// The colour is stored as its decimal int text, for example -16776961
		        		// becomes "-16776961", and is parsed back with Integer.parseInt when the
		        		// list is built.
		        		model.value = "" + color;    		
		        		
		        		if (_autoID > 0)
		        			_templateFactory.updateAuto(model);
		        		else
		        			_templateFactory.add(model);
		        		
		        		finish();
		        	}   	        	
		        }
		        else
		        {
		        	// If the screen below is the top settings list, only that one is finished
		        	// besides this one. Otherwise every registered activity except the first is
		        	// finished.
		        	if (ActivityHelper.getPreviousActivity().getClass().equals(SettingsPreference.class ))
		        	{
		        		ActivityHelper.getPreviousActivity().finish();

		        	}
		        	else
		        	{
			    	    for (int i = 1; i < ActivityHelper.activities.size(); i++)
			    			ActivityHelper.activities.get(i).finish();	
			    	}
		        	
		        	finish();
		        }
		    }
		});		
		
		ImageButton _backButton = (ImageButton) findViewById(R.id.btnBackSettings);
		_backButton.setVisibility(View.VISIBLE);
		// Back pops only this screen. The transition call follows finish so that the reverse slide
		// replaces the default animation.
		_backButton.setOnClickListener(new View.OnClickListener()
		{
		    @Override
		    public void onClick(View v) 
		    {	
		    	finish();
		    	
		        overridePendingTransition(R.anim.slide_back_in,R.anim.slide_back_out);
		    }
		});	
		
		Bundle extras = getIntent().getExtras();
		
		if(extras != null)
		{						
			// The id arrives as a string, so a value that is not numeric would make parseInt throw
			// here.
			if (extras.containsKey(AUTO_ID))
				_autoID = Integer.parseInt(extras.getString(AUTO_ID));
			
			if (extras.containsKey(XML_RESOURCE_NAME))
			{
				Log.i("weekcal", "XML_RESOURCE_NAME: " + extras.getString(XML_RESOURCE_NAME));
				
				// The extra's name is looked up in the package's xml resources.
				_xmlResourceID = getResources().getIdentifier(extras.getString(XML_RESOURCE_NAME), "xml", getApplicationContext().getPackageName());
				addPreferencesFromResource(_xmlResourceID);
				// This must run after the XML is loaded, because the setup finds preferences by
				// key.
				executeCustomMethods(extras.getString(XML_RESOURCE_NAME));
			}
			
			
			
			if (extras.containsKey(PREFERENCE_TITLE))
			{
				TextViewAutosize _textTitle = (TextViewAutosize)findViewById(R.id.headerTitleSettings);
				_textTitle.setText(extras.getString(PREFERENCE_TITLE));
			}
		}	
		
	}
	
	/**
	 * Disabled means 25% opacity. Below API 11 View.setAlpha is not available, so a zero-length
	 * AlphaAnimation with fillAfter holds the dimmed look instead.
	 */
	@SuppressLint("NewApi")
	private void _enableDoneButton(boolean b)
	{
		float alpha = b ? 1.0f : 0.25f;
		
		_closeButton.setEnabled(b);
		if(Build.VERSION.SDK_INT >= 11)
		{
			_closeButton.setAlpha(alpha);
		}
		else
		{
			AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
			alphaAnimation.setDuration(0);
			alphaAnimation.setFillAfter(true);

			_closeButton.startAnimation(alphaAnimation);
		}
	}
	
	/**
	 * Below API 11 a ListPreference summary does not fill in "%s", so this maps the screen name to
	 * its list keys and writes each summary directly. A screen not named here gets an empty key
	 * list. The keys are kept so onSharedPreferenceChanged can refresh them later.
	 */
	public void setSummariesForOldAPI(String parentResourceName)
	{
    	_listKeys = new ArrayList<String>();
    	
    	if (parentResourceName.equals("settings_general_general"))
    		_listKeys.add("settings:general:language");
    	
    	else if (parentResourceName.equals("settings_general_calendar"))
    	{
    		_listKeys.add("settings:calendar:system");
    		_listKeys.add("settings:calendar:weekstartsat");
    	}
    	else if (parentResourceName.equals("settings_newevents_defaults_child"))
    	{
    		_listKeys.add("settings:newevents:newevent:defaultreminder1");
    		_listKeys.add("settings:newevents:newevent:defaultreminder2");
    		_listKeys.add("settings:newevents:newevent:defaultalldayreminder1");
    		_listKeys.add("settings:newevents:newevent:defaultalldayreminder2");
    	}
    	else if (parentResourceName.equals("settings_newevents_duration_child"))
    	{
    		_listKeys.add("settings:newevents:newevent:defaultduration");
    	}
    	else if (parentResourceName.equals("settings_layout_views_agenda_child"))
    	{
    		_listKeys.add("settings:views:agendaview:direction");
    	}
    	else if (parentResourceName.equals("settings_layout_dayweek"))
    	{
    		_listKeys.add("settings:dayweek:daystartsat");
    		_listKeys.add("settings:dayweek:dayendssat");
    		_listKeys.add("settings:calendar:weekstartsat");
    	}
    	else if (parentResourceName.equals("settings_autocolors_new_child"))
    	{
    		_listKeys.add("settings_autocolors_new_when");
    		_listKeys.add("settings_autocolors_new_is");
    	}
    	
    	for (String key : _listKeys)
    		setSummaryOldAPI(key);
	}
	
	/**
	 * Looks up the stored value's position among the entry values and shows the label at that
	 * position. For example, with values {"0","1"} and a stored "1", the summary becomes
	 * entries[1]. A key that is missing from this screen or a value that is not found leaves the
	 * summary unchanged. The cast assumes the key belongs to a ListPreference.
	 */
	public void setSummaryOldAPI(String key)
	{
    	String val = PreferenceManager.getDefaultSharedPreferences(this).getString(key, "");
    	
    	ListPreference listPref = (ListPreference)getPreferenceManager().findPreference(key);
    	
    	if (listPref != null)
    	{
	    	int index = ArrayUtils.getIndexInCharSeqArray(listPref.getEntryValues(), val);
	    	
	    	if (index < 0 || index >= listPref.getEntries().length)
	    		return;
	    	
	    	listPref.setSummary(listPref.getEntries()[index]);
    	}
	}
	
	/**
	 * Runs once from onCreate, and again on each onResume for the templates and autocolors screens
	 * so that rows added or edited in child screens show up. Every branch finds preferences by
	 * key, so it needs the XML to be loaded first.
	 */
	@SuppressLint("NewApi")
	public void executeCustomMethods(final String resourceName)
	{		
		_resourceName = resourceName;
		
		if (Build.VERSION.SDK_INT < 11)
			setSummariesForOldAPI(resourceName);
		
		// On the duration screen, the list's choices depend on the all-day checkbox.
		if (resourceName.equalsIgnoreCase("settings_newevents_duration_child"))
		{
    	    final ListPreference list = (ListPreference)getPreferenceManager().findPreference("settings:newevents:newevent:defaultduration");
    	    list.setOnPreferenceChangeListener(this);
    	    
    	    final CheckBoxPreference checkboxPref = (CheckBoxPreference) getPreferenceManager().findPreference("settings:newevents:newevent:defaultduration:isAllDay");
    	    setListEntries(list, checkboxPref.isChecked()); // allday checkbox

    	    // The change listener fires before the checkbox value is stored, so the new state is
    	    // taken from newValue and not from isChecked.
    	    checkboxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
    	    {
    	        @Override
    	        public boolean onPreferenceChange(Preference preference, Object newValue) 
    	        {
    	        	setListEntries(list, Boolean.parseBoolean(newValue.toString()));
    	        	
    	        	// Relies on _rootAdapter having been captured in onResume.
    	        	_rootAdapter.notifyDataSetChanged();
    	            return true;
    	        }
    	    });
		}
		
		else if (resourceName.equalsIgnoreCase("settings_autocolors_new_child"))
		{	
    	    // On this screen the close button becomes the Done button handled in onCreate.
    	    _closeButton.setImageResource(R.drawable.img_icon_done);
    		
    		ListPreference lp = (ListPreference)getPreferenceManager().findPreference("settings_autocolors_new_when");
    		
    		CharSequence[] entries = lp.getEntries();
    		CharSequence[] entryValues = lp.getEntryValues();
    		
    		// Below API 14 the last "when" option is dropped from both arrays so labels and values
    		// stay aligned. The first remaining label is then shown as the summary.
    		if (Build.VERSION.SDK_INT < 14)
    		{
    			CharSequence[] newEntries = ArrayUtils.removeFromArray(entries, entries.length - 1); 
    			CharSequence[] newEntryValues = ArrayUtils.removeFromArray(entryValues, entryValues.length - 1);
    			
    			lp.setEntries(newEntries );
    			lp.setEntryValues(newEntryValues );
    			
    			lp.setSummary(newEntries[0]);
    		}

    		lp.setOnPreferenceChangeListener(this);

    	    int selectedindex = 0;
    	    // For a new rule the default colour is the second entry from ColorFactory.
    	    int colr = ((ColorModel) new ColorFactory(this).getColors().get(1)).color; 

    	    String stext = "";
    	    
        	// An existing rule is complete, so Done starts enabled. A new rule has no delete row,
        	// and Done stays disabled until the query or "is" listener turns it on.
        	if (_autoID > 0)
        	{
        		AutoModel model = _templateFactory.getAuto(_autoID);
        		Log.i("weekcal", "model: " + model); 
        		
        		if (model.type.equals("color"))
        		{
        			// An unknown "when" value gives a negative index, which the Math.max below
        			// turns into the first option.
        			selectedindex = ArrayUtils.getIndexInStringArray(getResources().getStringArray(R.array.settings_autocolors_values), model.when);
            				
        			colr = Integer.parseInt(model.value);
        		}
        			
        		stext = model.contains;
        		
        		_enableDoneButton(true);
        	}
        	else
        	{
    		    PreferenceScreen pref = (PreferenceScreen)getPreferenceManager().findPreference("settings_autocolor_new_mainscreen");
    			pref.removePreference(getPreferenceManager().findPreference("settings_autocolor_edit_delete"));
    			
    			_enableDoneButton(false);
        	}

    		lp.setValueIndex(Math.max(0, selectedindex));	   
    		
    	    ep = (EditTextPreference)getPreferenceManager().findPreference("settings_autocolors_new_query");
    	    ep.setText(stext);
    	    ep.setSummary(stext);
    	    ep.setOnPreferenceChangeListener(this);
    	    
    	    lpIs = (ListPreference)getPreferenceManager().findPreference("settings_autocolors_new_is");    	    	
    	    lpIs.setOnPreferenceChangeListener(this);
    	    
    	    // Called after ep and lpIs are assigned, because it may add those fields back to the
    	    // screen.
    	    setAutoColorPreference(lp.getValue());
    	    
    	    // The colour is written synchronously before it is shown. The Done handler, onResume
    	    // and the colour picker launch all read it back from this key.
    	    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("settings_autocolor_setcolor_button", colr + "").commit();
    		((ColorPreference)getPreferenceManager().findPreference("settings_autocolor_setcolor_button")).setColor(colr);				
		}
		else if (resourceName.equalsIgnoreCase("settings_general_autocolors"))
		{
			// In freemium mode an overlay covers the list, the row highlight is made transparent,
			// and onPreferenceTreeClick ignores taps on this screen.
			if (Globals.Freemium)
			{
				LayoutInflater li = (LayoutInflater) Globals.mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);					
				FreemiumOverlay overlayView = (FreemiumOverlay)li.inflate(R.layout.freemium_download_weekcal_overlay_black, null, false);
	
				// Each resume runs this again, and the overlay is added on the first run only.
				if (_templatePreferences == null)
					addContentView(overlayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));	
				
				this.getListView().setSelector(R.drawable.transparent);
			}	
						
			// Rows from the previous pass are removed before the rebuild. Without this, each
			// resume would add a duplicate row for every rule.
			PreferenceCategory cat = (PreferenceCategory)this.getPreferenceManager().findPreference("autocolors_category");	
			
			if (_templatePreferences != null)
			{
				for (Preference pref : _templatePreferences)
					cat.removePreference(pref);
				
				_templatePreferences.clear();
			}
			else
				_templatePreferences = new ArrayList<Preference>();
				
			_templatePreferences.clear();
			
			final String[] availabilitiesValues = getResources().getStringArray(R.array.settings_autocolors_availability_values);
			final String[] availabilities = getResources().getStringArray(R.array.settings_autocolors_availability);
			
			for (AutoModel model : _templateFactory.getAutos("color"))
			{
				ColorPreference pref = new ColorPreference(this);	
				// The id in this key is parsed back in onPreferenceTreeClick to open the edit
				// screen.
				pref.setKey("autocolor_model_" + model.id);
				pref.setWidgetLayoutResource(R.layout.preferencescreen_edit);
								
				// A "when" value that is not found falls back to the first label instead of
				// indexing with -1.
				int selectedindex = Math.max(0, ArrayUtils.getIndexInStringArray(getResources().getStringArray(R.array.settings_autocolors_values), model.when));

				pref.setTitle(getResources().getStringArray(R.array.settings_autocolors)[selectedindex] + " " + getString(R.string.autocolor_query));
				
				pref.setSummary(model.contains);
				
	    		// For availability rules, contains holds a value code, so the summary shows its
	    		// matching label; a code with no match keeps the raw text.
	    		if (model.when.equals("availability"))
	    		{
	    			int index = ArrayUtils.getIndexInStringArray(availabilitiesValues, model.contains);
	    			if (index >= 0 && index < availabilities.length)
	    				pref.setSummary(availabilities[index]);
	    		}		
				
				pref.setColor(Integer.parseInt(model.value));
				
				cat.addPreference(pref);
				_templatePreferences.add(pref);
			}
		}
		else if (resourceName.equalsIgnoreCase("settings_general_newevents"))
		{
			// Templates are rebuilt the same way as autocolor rules, with one plain row per
			// template under a key that carries its id.
			PreferenceCategory cat = (PreferenceCategory)this.getPreferenceManager().findPreference("newevents_templates");	
			
			if (_templatePreferences != null)
			{
				for (Preference pref : _templatePreferences)
					cat.removePreference(pref);
				
				_templatePreferences.clear();
				
			}
			else
				_templatePreferences = new ArrayList<Preference>();
				
			_templatePreferences.clear();
			
			for (TemplateModel template : _templateFactory.getTemplates())
			{
				Preference pref = new Preference(this);	
				pref.setKey("newevents_template_" + template.id);
				pref.setWidgetLayoutResource(R.layout.preferencescreen_edit);
				
				pref.setTitle(template.title);
				cat.addPreference(pref);
				_templatePreferences.add(pref);
			}
		}
		else if (resourceName.equalsIgnoreCase("settings_newevents_defaults_child"))
		{
			// Each reminder list gets this activity's listener, where the value -999 opens the
			// time picker.
			for (String key : new String[] {"settings:newevents:newevent:defaultreminder1", "settings:newevents:newevent:defaultreminder2", "settings:newevents:newevent:defaultalldayreminder1", "settings:newevents:newevent:defaultalldayreminder2"})
			{
				final ListPreference list = (ListPreference)getPreferenceManager().findPreference(key);
	    	    list.setOnPreferenceChangeListener(this);			
			}
				
			final ListPreference calendarPreference = (ListPreference)getPreferenceManager().findPreference("settings:newevents:newevent:defaultcalendar");			
			
			// Setup calendarEntries
            String[] vals = new String[0];
            String[] entries = new String[0];			
			
            // Only editable calendars are offered. Names and ids are appended together, so
            // entries[i] labels vals[i]. The calendar matching the saved default id is preselected
            // and shown; if none matches, value and summary stay unchanged.
            for (ESCalendar cal : Cache.getCalendars())
            {
            	if (!cal.isEditable()) 
            		continue;
            	
                entries = ArrayUtils.addElementToStringArray(entries,cal.name);
                vals = ArrayUtils.addElementToStringArray(vals,cal.id + "");
                
                if(cal.id == PreferenceHelper.getDefaultCalendarID())
                {
                	calendarPreference.setValue(cal.id + "");
                	calendarPreference.setSummary(cal.name);
                }
            }
            
            calendarPreference.setEntries(entries);
            calendarPreference.setEntryValues(vals);
            
            // The chosen value's position in the entry values picks the label to show. Returning
            // true lets the list store the value.
            calendarPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
    			 @Override
                 public boolean onPreferenceChange(Preference preference, Object newValue) {
    				 
    				 String newVal = (String)newValue;
    				 int i = 0;
    			
    				 for(CharSequence val : calendarPreference.getEntryValues())
    				 {
    					 if(val.toString().equals(newVal))
    					 {
    						 calendarPreference.setSummary(calendarPreference.getEntries()[i]);
    						 break;
    					 }
    					 i++;
    				 }
    				 return true;
    			 }
    	     });
		}
		
		else if (resourceName.equalsIgnoreCase("settings_general_actionmenu_child"))
		{
			// Ticks the checkbox for each saved item key and skips keys this screen lacks. Boxes
			// are only ticked here, never cleared.
			for (String v : PreferenceHelper.getSelectedActionMenuItems())
			{
        	    CheckBoxPreference pref = (CheckBoxPreference)this.getPreferenceManager().findPreference(v);
        	    
        	    if (pref != null)
        	    	pref.setChecked(true);
			}
		}
		
		else if (resourceName.equalsIgnoreCase("settings_info_version"))
		{
	        // The info screen shows the app name and version, the device model, the default time
	        // zone and the device language.
	        Resources res = this.getResources();
	        
	        Preference pref = (Preference)getPreferenceManager().findPreference("settings:pref:version");
	        pref.setSummary(res.getString(R.string.app_name) + " " + res.getString(R.string.app_version));
	        
	        pref = (Preference)getPreferenceManager().findPreference("settings:pref:version:device");
	        pref.setSummary(Build.MODEL);
	        
	        pref = (Preference)getPreferenceManager().findPreference("settings:pref:version:timezone");
	        pref.setSummary(TimeZone.getDefault().getDisplayName());
	        
	        pref = (Preference)getPreferenceManager().findPreference("settings:pref:version:devicelanguage");
	        pref.setSummary(Locale.getDefault().getDisplayLanguage());
		}
		else if (resourceName.equalsIgnoreCase("settings_general_general") && Globals.Freemium)
		{
			disableCheckbox("settings:general:synchronize_colors");
		}
		
	}

	/**
	 * Shows the "is" list when the condition is availability and the free-text query for any other
	 * condition, never both. Presence is tested with findPreference, and the held fields are added
	 * back at the end of the main screen. For example, switching to availability removes the query
	 * and appends lpIs.
	 */
	private void setAutoColorPreference(String when)
	{
		if (when.equals("availability"))
		{
			if (getPreferenceManager().findPreference("settings_autocolors_new_query") != null)
				((PreferenceScreen)getPreferenceManager().findPreference("settings_autocolor_new_mainscreen")).removePreference(getPreferenceManager().findPreference("settings_autocolors_new_query"));
			if (getPreferenceManager().findPreference("settings_autocolors_new_is") == null)
				((PreferenceScreen)getPreferenceManager().findPreference("settings_autocolor_new_mainscreen")).addPreference(lpIs);
		}
		else
		{
			if (getPreferenceManager().findPreference("settings_autocolors_new_is") != null)
				((PreferenceScreen)getPreferenceManager().findPreference("settings_autocolor_new_mainscreen")).removePreference(getPreferenceManager().findPreference("settings_autocolors_new_is"));
			if (getPreferenceManager().findPreference("settings_autocolors_new_query") == null)
				((PreferenceScreen)getPreferenceManager().findPreference("settings_autocolor_new_mainscreen")).addPreference(ep);
		}
	}
	
	/**
	 * Opens a 24-hour picker preset from the saved hours and minutes, which default to 0. On set
	 * it stores both parts, then the total minutes under the list's own key, so 7:30 gives "450".
	 */
	private void showTimePickerDialog(final ListPreference list)
	{
		int defaultHour = Integer.parseInt(_prefs.getString(list.getKey() + ":hours", "0"));
		int defaultMinute = Integer.parseInt(_prefs.getString(list.getKey() + ":minutes", "0"));
		
		TimePickerDialog timepickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() 
		{

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
			{
				addManually(list.getKey() + ":hours", hourOfDay + "");
				addManually(list.getKey() + ":minutes", minute + "");
				
				addManually(list.getKey(), (hourOfDay * 60 + minute) + "");
			}
		}, defaultHour, defaultMinute, true);				
		
		timepickerDialog.setTitle("");
		timepickerDialog.show();
	}
	
	/**
	 * The cast assumes the key belongs to a CheckBoxPreference.
	 */
	private void disableCheckbox(String preferenceKey)
	{
		CheckBoxPreference lp = (CheckBoxPreference)getPreferenceManager().findPreference(preferenceKey);
		lp.setLayoutResource(R.layout.freenium_checkbox_disabled);
		lp.setEnabled(false);
	}	
	
	/**
	 * Rebuilds the duration list for the given mode and stores a value that fits that mode.
	 * All-day raises the value to at least 1440 and shows whole days, so 2880 shows "2 days".
	 * Timed mode resets values outside 15 to 1439 to 60; 60 or more shows whole hours (90 shows "1
	 * hour"), and anything less shows minutes (30 shows "30 minutes").
	 */
	public void setListEntries(ListPreference list, boolean checked)
	{		
		int value = PreferenceHelper.getDefaultEventDuration();
		
		if (checked)
		{
			list.setEntries(R.array.settings_duration_allday);
			list.setEntryValues(R.array.settings_duration_allday_values);
			list.setDefaultValue("1440");
			
			if (value < 1440) // min val is 1 day
				value = 1440;
			
			int v = value / (1440);
			
			if (v == 0)
				v = 1;
			
			list.setSummary(v + " " + getString(v==1?R.string.day:R.string.days));
		}
		else
		{
			list.setEntries(R.array.settings_duration);
			list.setEntryValues(R.array.settings_duration_values);
			list.setDefaultValue("60");

			if (value < 15 || value >= 1440) // min val is 15min
				value = 60;
			
			int v = value;
			
			if (value >= 60)
			{
				v = Math.max(v / 60, 1);
				
				
				list.setSummary(v + " " + getString(v==1?R.string.hour:R.string.hours));
			}
			else
				list.setSummary(v + " " + getString(v==1?R.string.minute:R.string.minutes));
		}
		
		// The adjusted value is written to both the list and the stored key, so switching modes
		// never leaves a duration from the other mode.
		list.setValue(value + "");
		
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("settings:newevents:newevent:defaultduration", value + "").commit();
		
	}
    /**
     * Registers for preference changes, paired with the unregister in onPause. On the autocolor
     * edit screen it reloads the colour from preferences, because the colour key may have changed
     * while another screen was on top.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        
        this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        
        if (_rootAdapter == null)
        	_rootAdapter = (BaseAdapter) this.getPreferenceScreen().getRootAdapter();
        
        if (_resourceName != null)
        	if (_resourceName.equalsIgnoreCase("settings_general_newevents") || 
        	    _resourceName.equalsIgnoreCase("settings_general_autocolors"))
        	{        		
        		executeCustomMethods(_resourceName);
        	}
        	else if (_resourceName.equalsIgnoreCase("settings_autocolors_new_child"))
        	{
    			((ColorPreference)getPreferenceManager().findPreference("settings_autocolor_setcolor_button")).setColor(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("settings_autocolor_setcolor_button", "-20000000")));
        	}
    }
	
 
    /**
     * The API check comes first, so _listKeys is read only on platforms where it was built. The
     * adapter refresh redraws every changed summary.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) 
    {
		if (Build.VERSION.SDK_INT < 11 && _listKeys.contains(key))
			setSummaryOldAPI(key);
		
    	_rootAdapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Writes with commit, so the value is stored before this returns.
     */
    public void addManually(String key, String value)
    {
        SharedPreferences.Editor editor = _prefs.edit();
        editor.putString(key, value);

        editor.commit();
    }  
	
	/**
	 * Routes taps by key: child screens, the colour picker, rule delete, and template create or
	 * edit. Every branch except delete and templates slides in the next screen. A "child" key
	 * becomes the next screen's XML name, so "settings_autocolors_new_child" opens with no AUTO_ID
	 * and therefore creates a new rule.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{	
		if (Globals.Freemium && _resourceName.equalsIgnoreCase("settings_general_autocolors"))
			return true;
		
		boolean overrideTransition = true;
		
		if (preference.getKey().contains("child"))
		{
			Intent i = new Intent(_activity, CustomPreferenceScreen.class);
			i.putExtra(XML_RESOURCE_NAME, preference.getKey());
			i.putExtra(PREFERENCE_TITLE, preference.getTitle());
			startActivity(i);
		}
		else if (preference.getKey().equals("settings:newevents:newevent:defaultcolor") ||
				 preference.getKey().equals("settings_autocolor_setcolor_button"))
		{
	    	// Both colour keys go to the same picker, which gets the key to write and the
	    	// currently stored colour.
	    	Intent i = new Intent(_activity, CustomColorActivity.class);	
	    	i.putExtra(CustomColorActivity.THEME, R.style.SettingsBaseTheme);
	    	i.putExtra(CustomColorActivity.PREF_KEY, preference.getKey());
	    	// A stored color that has never been written is passed as NO_COLOR.
	    	i.putExtra(CustomColorActivity.SELECTED_COLOR, Integer.parseInt(_prefs.getString(preference.getKey(), "-20000000")));
	    	
	    	if (preference.getKey().equals("settings_autocolor_setcolor_button"))
	    		i.putExtra(CustomColorActivity.HIDE_DEFAULT_CALENDAR_COLOR_PREFERENCE, true);
	    	
	    	startActivity(i);						
		}
		else if (preference.getKey().equals("settings_autocolor_delete"))
		{
			// Deletes the rule this screen edits and closes it without the slide animation.
			_templateFactory.removeAutoModel(_autoID);
			finish();
			overrideTransition = false;
		}
		else if (preference.getKey().equals("settings_newevents_newtemplate"))
		{
			Intent i = new Intent(_activity, InputActivity.class);	
			i.putExtra("isTemplate", true);
			startActivity(i);	
			overrideTransition = false;
		}	
		else if (preference.getKey().startsWith("autocolor_model_"))
		{
			Intent i = new Intent(_activity, CustomPreferenceScreen.class);
			
			i.putExtra(AUTO_ID, preference.getKey().replace("autocolor_model_", ""));
			i.putExtra(XML_RESOURCE_NAME, "settings_autocolors_new_child");
			i.putExtra(PREFERENCE_TITLE, preference.getTitle());
			startActivity(i);
		}
		else if (preference.getKey().startsWith("newevents_template_"))
		{
			int templateID = Integer.parseInt(preference.getKey().replace("newevents_template_", ""));
			
			Intent i = new Intent(_activity, InputActivity.class);	
			i.putExtra("isTemplate", true);
			i.putExtra("templateID", templateID);
			startActivity(i);
			overrideTransition = false;
		}
		
		if (overrideTransition)
			overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
		return false;
	}


	/**
	 * Runs before the new value is stored. Returning true lets every change be saved.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) 
	{
		Log.i("weekcal", "Preference changed." + "title: " + preference.getTitle() + ", key: " + preference.getKey() + ", type: " + preference.getClass());
		
    	if (preference.getKey().equals("settings:newevents:newevent:defaultduration"))
    	{
    		((ListPreference)preference).setSummary("%s");
    		_rootAdapter.notifyDataSetChanged();
    	}
    	else if (preference.getKey().equals("settings_autocolors_new_query"))
    	{    		
    	    EditTextPreference ep = (EditTextPreference)preference;
    	    
    	    String v = (String)newValue;
    	    
    	    ep.setSummary(v);
    	    
    	    // Done is enabled only while the query text is non-empty.
    	    _enableDoneButton(v.length() > 0);
    	}
    	else if (preference.getKey().equals("settings_autocolors_new_is"))
    	{
    		Integer value = Integer.parseInt(newValue.toString());
    		
    		// Done is enabled for any "is" value of zero or more.
    		_enableDoneButton(value >= 0);
    	}
    	else if (preference.getKey().equals("settings:newevents:newevent:defaultreminder1") ||
    			 preference.getKey().equals("settings:newevents:newevent:defaultreminder2") ||
    			 preference.getKey().equals("settings:newevents:newevent:defaultalldayreminder1") ||
    			 preference.getKey().equals("settings:newevents:newevent:defaultalldayreminder2")    		
    			)
    	{
    		if (Integer.parseInt(newValue.toString()) == -999)
    		{
    			showTimePickerDialog((ListPreference)preference);
    		}
    	}
    	else if (preference.getKey().equals("settings_autocolors_new_when"))
    	{
    		setAutoColorPreference((String)newValue);
    	}
			
		return true;
	}

	@Override
	protected void onDestroy() 
	{
		ActivityHelper.remove(this);
		super.onDestroy();
	} 	

}
