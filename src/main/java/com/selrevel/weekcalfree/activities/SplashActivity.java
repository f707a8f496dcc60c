/*
 * Startup screen. It sets up preferences and locale, shows the splash layout and logs a hash of
 * each signing certificate. In the test environment it quits once a fixed cutoff has passed. It
 * then adds any missing columns to the calendars table and registers a sync account with periodic
 * sync. After a short delay it opens WeekCalActivity, plus WhatsNewActivity once for each app
 * version.
 */
package com.selrevel.weekcalfree.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.helpers.Cache;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.Localization;
import com.selrevel.weekcalfree.helpers.PreferenceHelper;
import com.telnetro.io.DatabaseHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SplashActivity extends Activity {
	
	@SuppressLint("SimpleDateFormat") @Override
    public void onCreate(Bundle savedInstanceState) {		
        super.onCreate(savedInstanceState);
        
        // Initialise the preferences.
        PreferenceHelper.init(this);
        
        // Load in the localization of this app
        Localization.reloadLocale(this);
        
        setContentView(R.layout.splashscreen);
        
        // Log the hash of each signing certificate
		try {
		    // Logs one Base64 SHA digest per signature at debug level; lookup failures are
		    // ignored.
		    PackageInfo info = getPackageManager().getPackageInfo("com.selrevel.weekcalfree", PackageManager.GET_SIGNATURES);
		    for (Signature signature : info.signatures) {
		        MessageDigest md = MessageDigest.getInstance("SHA");
		        md.update(signature.toByteArray());
		        Log.d("weekcal", Base64.encodeToString(md.digest(), Base64.DEFAULT));
	        }
	    } catch (PackageManager.NameNotFoundException e) {
	    } catch (NoSuchAlgorithmException e) {
	    }
		
		// For testing, only run for a specific time
		if(Globals.TEST_ENVIRONMENT) {
			SimpleDateFormat form = new SimpleDateFormat("dd/MM/yyyy");
			Calendar cal;
			try {
				cal = Calendar.getInstance();
				// Once the current time is after the fixed cutoff, the activity finishes without
				// opening anything else.
				cal.setTime(form.parse("13/07/2013"));
				
				Calendar calNow = Calendar.getInstance();
				if(calNow.after(cal)) {
					finish();
					return;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		// Add any columns missing from an older database
		DatabaseHelper db = new DatabaseHelper(this);
		// Each column is added only if it is missing, so repeat launches change nothing. An
		// exception skips the remaining checks and is logged, and the database is closed in either
		// case.
		try {
    		Cache.clearCalendarsCache();
    		db.openDataBase();
    		if(!db.hasColumn("calendars", "calendarLastSync")) {
    			Log.i("weekcal", "ALTER TABLE calendars ADD COLUMN calendarLastSync INT(15)");
    			db.query("ALTER TABLE calendars ADD COLUMN calendarLastSync INT(15)");
    		}
    		if(!db.hasColumn("calendars", "calendarSyncInterval")) {
    			Log.i("weekcal", "ALTER TABLE calendars ADD COLUMN calendarSyncInterval INT(10)");
    			db.query("ALTER TABLE calendars ADD COLUMN calendarSyncInterval INT(10)");
    		}
    		if(!db.hasColumn("calendars", "fbShare")) {
    			Log.i("weekcal", "Adding fbShare, column does not exist");
    			db.query("ALTER TABLE calendars ADD COLUMN fbShare TINYINT(1)");
			}

			if(!db.hasColumn("calendars", "gPlusShare")) {
    			Log.i("weekcal", "Adding gPlusShare, column does not exist");
    			db.query("ALTER TABLE calendars ADD COLUMN gPlusShare TINYINT(1)");
			}
			
			// The hasBought column is added only when the flag tested here is set.
			if(Globals.amazon && !db.hasColumn("calendars", "hasBought")) {
				Log.i("weekcal", "Adding hasBought, column does not exist");
    			db.query("ALTER TABLE calendars ADD COLUMN hasBought TINYINT(1)");
			}
		}
		catch(Exception e) {
			Log.e("weekcal", "Check db differences: " + e.toString());
		}
		db.close();
    		
        // create account
        try {
        	// Add an account that can be synced to the provider.
        	Account appAccount = new Account("Week Calendar", "com.selrevel.weekcalfree.ACCOUNT");
        	AccountManager accountManager = AccountManager.get(getApplicationContext());
        	// addAccountExplicitly returns false when the account already exists, so the sync
        	// settings are applied only on the first add. The periodic sync request runs on every
        	// launch.
        	if (accountManager.addAccountExplicitly(appAccount, null, null)) {
        	
        	// inform the system that this account supports sync
        	ContentResolver.setIsSyncable(appAccount, "com.selrevel.weekcalfree.PROVIDER", 1);
        	// turn on automatic sync globally
        	ContentResolver.setMasterSyncAutomatically(true);
        	// enable automatic sync for this account
        	ContentResolver.setSyncAutomatically(appAccount,"com.selrevel.weekcalfree.PROVIDER", true);
    	}
    	// request a periodic sync every 600 seconds
    	ContentResolver.addPeriodicSync(
    	        appAccount,
    	        "com.selrevel.weekcalfree.PROVIDER",
    	        new Bundle(),600L);
    	} catch (Exception e) {
    	Log.e("weekcal", "Accounts error: " + e.toString());
    	e.printStackTrace();
	}
        

        // Posted with a 10 ms delay so the splash layout can be shown before the next screen
        // starts.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This activity finishes before the main screen opens. CLEAR_TOP, NO_ANIMATION and
                // overridePendingTransition(0, 0) remove the transition.
                finish();
                Intent intent = new Intent(SplashActivity.this, WeekCalActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                overridePendingTransition( 0, 0);
                
                // Maybe we need to show a "What's new" screen?
                String v = "1stlaunch:" + getResources().getString(R.string.app_version);
                // The key includes the version, so the What's New screen shows once per app
                // version.
                if(PreferenceManager.getDefaultSharedPreferences(SplashActivity.this).getBoolean(v, false) != true) {
                	String oldAppVersion = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this).getString(Globals.APP_VERSION_KEY, "");
                	
                	Intent whatsNewIntent = new Intent(SplashActivity.this, WhatsNewActivity.class);
                	whatsNewIntent.putExtra(WhatsNewActivity.UPDATE, true);
                	
                	// Be different for users that are new to the app (first time, 
                	// if they're not new we have a key in the pref)
                	if(oldAppVersion.equalsIgnoreCase("")) {
                		// An empty stored version means a first install, so the screen opens in
                		// non-update mode.
                		whatsNewIntent.putExtra(WhatsNewActivity.UPDATE, false);
                	}
                	
                	// The current version is stored so the next upgrade is seen as an update.
                	PreferenceManager.getDefaultSharedPreferences(SplashActivity.this).edit().putString(Globals.APP_VERSION_KEY, getResources().getString(R.string.app_version)).commit();

                	startActivity(whatsNewIntent);
                    // Marking this version as launched stops the screen from showing again for it.
                    PreferenceManager.getDefaultSharedPreferences(SplashActivity.this).edit().putBoolean(v, true).commit();
                }
            }
        }, 10);
	}
}
