/*
 * Shares a calendar-store post to Facebook through the SDK's Session API. share stores the post
 * fields and calls loginToFacebook, which shows a sign-in dialog and opens the active session,
 * reusing an open one or else starting a fresh one. The session callback calls /me once the
 * session is open and then runs publish. publish posts name, description, link and picture to
 * me/feed, or asks for publish_actions first if the session lacks it. A post without error
 * dismisses the dialog and goes on to the shared doneSharing step.
 */
package com.selrevel.weekcalfree.socialmedia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.interfaces.SocialMediaInterface;
import com.selrevel.weekcalfree.models.calendarstore.CalendarStoreCalendarModel;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.internal.SessionTracker;
import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook extends SocialMedia implements SocialMediaInterface {

	private static final String				TAG = "WeekCalActivity";
	/**
	 * Reassigned on login and again on publish; each dialog is dismissed by the callback that
	 * follows it.
	 */
	public ProgressDialog 					progressDialog;
	private String 							_post_name;
	private String 							_post_description;
	private String 							_post_link;
	private Activity						_calendarStoreActivity;

	/**
	 * Permission that must be present before publish posts; checked with isSubsetOf.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");


	public Facebook(Activity calendarStoreActivity, CalendarStoreCalendarModel calendarModel) {
		super(calendarStoreActivity, calendarModel);
		_calendarStoreActivity = calendarStoreActivity;
	}

	// Share to Facebook
	public void share(String post_name, String post_description, String post_link) {

		_post_name = post_name;
		_post_description = post_description;
		_post_link = post_link;

		loginToFacebook();
	}

	private void loginToFacebook() {

		progressDialog = ProgressDialog.show(rootActivity, "", _calendarStoreActivity.getString(R.string.calendar_store_social_media_signing_in_message)+"...");

		// Its status callback is empty; below it is only used to clear the tracked session.
		SessionTracker sessionTracker = new SessionTracker(rootActivity, new Session.StatusCallback() {
			// callback when session changes state
			@Override
			public void call(Session session, SessionState state, Exception exception) {
			}
		});

		Session session = Session.getActiveSession();

		// Both branches open the active session with the login UI allowed and the same callback.
		// The else branch first installs a new session whose token information has been cleared.
		if (session != null && session.isOpened()) {
			Log.i("weekcal","Active session is ALREADY OPENED");

			Session.openActiveSession(rootActivity, true, callback);
		} else {
			// start from a fresh session and ask the person to login
			Log.i("weekcal","Active session is NULL");
			sessionTracker.setSession(null);
			Session newSession = new Session.Builder(_calendarStoreActivity).build();
			newSession.closeAndClearTokenInformation();
			Session.setActiveSession(newSession);
			Session.openActiveSession(rootActivity, true, callback);
		}
	}
	
	/**
	 * Runs on session state changes and acts only once the session is open. The /me result is not
	 * inspected: when the request completes, the sign-in dialog is dismissed and publish runs.
	 */
	public Session.StatusCallback callback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			Log.i("weekcal","Facebook.loginToFacebook.callback: "+state);
			if (session.isOpened()) {
				Log.d("calendarstore", "session is opened");

				// make request to the /me API
				Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
							// callback after Graph API response with user
							// object
							@Override
							public void onCompleted(GraphUser user,	Response response) {
								progressDialog.dismiss();
								publish();
							}
						});
			}
		}

	};

	private void publish() {
		
		Log.i("weekcal","Facebook.publish");

		progressDialog = ProgressDialog.show(rootActivity, "", _calendarStoreActivity.getString(R.string.calendar_store_social_media_sharing_calendar_message)+"...");

		Session session = Session.getActiveSession();
		Log.i("WeekCalActivity",session.toString());

		if (session != null) {

			// Check for publish permission
			List<String> permissions = session.getPermissions();

			// Example: if the session holds only [email], publish_actions is missing, so new
			// publish permissions are requested and no post is sent in this call.
			if (!isSubsetOf(PERMISSIONS,permissions)) {

				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(rootActivity,PERMISSIONS);
				session.requestNewPublishPermissions(newPermissionsRequest);
			}
			else {
								
				Bundle postParams = new Bundle();

				postParams.putString("name", _post_name); 
				postParams.putString("description", _post_description);
				postParams.putString("link", _post_link);
				postParams.putString("picture", "http://www.calendar-app.example/images/logos/logo.png");

				// The graph object is read only to log a JSON error when "id" is missing. A
				// response error shows a toast and leaves the dialog up; otherwise the dialog is
				// dismissed and doneSharing runs.
				Request.Callback callback= new Request.Callback() {
					public void onCompleted(Response response) {
																
						// a failed request has no graph object
						if (response.getGraphObject() != null) {
							JSONObject innerJSONObject = response.getGraphObject().getInnerJSONObject();

							try {
								innerJSONObject.getString("id");
							} catch (JSONException e) {
								Log.i(TAG,
										"JSON error "+ e.getMessage());
							}
						}
						FacebookRequestError error = response.getError();
						if (error != null) {
							Toast.makeText(rootActivity.getApplicationContext(),
									error.getErrorMessage(),
									Toast.LENGTH_SHORT).show();
						} else {
							progressDialog.dismiss();
							doneSharing();
						}
					}
				};

				Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);

				RequestAsyncTask task = new RequestAsyncTask(request);
				task.execute();
			}
		}	
	}

	/**
	 * Returns false at the first subset element that superset lacks; an empty subset returns true.
	 */
	private boolean isSubsetOf(Collection<String> subset,Collection<String> superset) {

		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}
	

	// 2. Mark the calendar as shared in SQLite

	public void addToDatabase() {
		// Sets this calendar's fbShare column to 1, keyed by its SKU.
		super.addToDatabase("fbShare");
	}

	// 3. checkIfShared
	
	public boolean checkIfShared(String fbShare, String calendarPurchaseSKU) {
		return super.checkIfShared(fbShare, calendarPurchaseSKU);
	}	

	// 4. Download calendar	
	public void doneSharing() {
		super.doneSharing();
	}	
}
