/*
 * Shares a calendar-store post to Google+ through a Play services PlusClient. share stores the
 * text and link, builds the client with this object as both the connection and the failure
 * listener, shows a progress dialog and connects. onConnected, or a failure that has a resolution
 * while the dialog is still showing, dismisses the dialog and calls publish. publish launches a
 * PlusShare text intent; if no activity handles it, a dialog offers the Google+ Play Store page.
 */
package com.selrevel.weekcalfree.socialmedia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.interfaces.SocialMediaInterface;
import com.selrevel.weekcalfree.models.calendarstore.CalendarStoreCalendarModel;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.PlusShare;

public class GPlus extends SocialMedia implements GooglePlayServicesClient.ConnectionCallbacks,GooglePlayServicesClient.OnConnectionFailedListener, SocialMediaInterface {

	private static final String				TAG = "WeekCalActivity";
	private PlusClient 						_mPlusClient;
	private ProgressDialog 					mConnectionProgressDialog;
	private ConnectionResult 				_mConnectionResult;
	private String							_gplus_text;
	private String							_gplus_link;
	private Activity						_calendarStoreActivity;

	
	public GPlus(Activity calendarStoreActivity, CalendarStoreCalendarModel calendarModel) {
		super(calendarStoreActivity, calendarModel);
		_calendarStoreActivity = calendarStoreActivity;
	}

	// Share to Google+
	public void share(String post_name, String post_description, String post_link) {

		_gplus_text = post_description;
		_gplus_link = post_link;

		// The client reports back through onConnected, onConnectionFailed and onDisconnected on
		// this object.
		_mPlusClient = new PlusClient.Builder(rootActivity, this, this)
		.setVisibleActivities("http://schemas.google.com/AddActivity", "http://schemas.google.com/BuyActivity")
		.build();

		mConnectionProgressDialog = new ProgressDialog(rootActivity);
		mConnectionProgressDialog.setMessage("Signing in...");  
		mConnectionProgressDialog.show();	

		_mPlusClient.connect();
	}

	private void publish() {
		Intent shareIntent = new PlusShare.Builder(rootActivity)
		.setType("text/plain")
		.setText(_gplus_text)
		.setContentUrl(Uri.parse(_gplus_link))
		.getIntent();
		
		try {
			// Request code 9000; the result is delivered to rootActivity's onActivityResult.
			rootActivity.startActivityForResult(shareIntent, 9000);
		} catch (ActivityNotFoundException e) {

			AlertDialog alertDialog = new AlertDialog.Builder(rootActivity).create();
			alertDialog.setTitle("Google+");
			alertDialog.setMessage(_calendarStoreActivity.getString(R.string.calendar_store_cannot_find_google_plus));
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Download", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.plus"));
					rootActivity.startActivity(browserIntent);
				}
			});
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, rootActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alertDialog.show();
		}

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

		// Only a failure that arrives while the sign-in dialog is visible and has a resolution
		// leads to publish; every failure result is still stored below.
		if (mConnectionProgressDialog.isShowing()) {
			mConnectionProgressDialog.dismiss();
			if (result.hasResolution()) {
				publish();
			}
		}

		// Save the result
		_mConnectionResult = result;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		mConnectionProgressDialog.dismiss();
		publish();
	}	

	@Override
	public void onDisconnected() {
		Log.d(TAG, "disconnected");
	}	

	// 2. Mark the calendar as shared in SQLite

	public void addToDatabase() {

		// Sets this calendar's gPlusShare column to 1, keyed by its SKU.
		super.addToDatabase("gPlusShare");
	}
	
	// 3. checkIfShared

	public boolean checkIfShared(String gPlusShare, String calendarPurchaseSKU) {
		return super.checkIfShared(gPlusShare, calendarPurchaseSKU);
	}
	
	// 4. Download calendar	
	
	public void doneSharing() {
		super.doneSharing();
	}
}
