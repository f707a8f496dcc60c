/*
 * Shows a modal 300x300 dp share popup as soon as it is constructed and, from its buttons, opens
 * the system share chooser with a Play Store link. init does the inflating, showing and wiring.
 * Both share buttons route to shareIntent, which builds the same plain-text ACTION_SEND intent
 * whichever network is passed. When Globals.amazon is set, the Google+ button is hidden and gets
 * no listener.
 */
package com.selrevel.weekcalfree.freemium;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.socialmedia.Facebook;
import com.selrevel.weekcalfree.socialmedia.GPlus;

import java.util.Arrays;
import java.util.List;

public class FreemiumSharePopup extends PopupWindow {
	private static final List<String> PERMISSIONS = Arrays
			.asList("publish_actions");
	private final static String TAG = "WeekCalActivity";

	private FreemiumSharePopup _popUpWindow;
	private PopupWindow _pwindo;
	private GPlus _gPlus;
	private Facebook _facebook;

	public FreemiumSharePopup(Context context) {
		super(context);
		init();
	}

	private void init() {
		_popUpWindow = this;
		LayoutInflater inflater = (LayoutInflater) Globals.mainActivity
				.getSystemService("layout_inflater");
		// Inflated without a parent, so the popup's size comes only from the explicit width and
		// height below.
		View layout = inflater.inflate(
				R.layout.freemium_socialmedia_share_overlay, null);

		final float r = Globals.mainActivity.getResources()
				.getDisplayMetrics().density;
		int dp_width = (int) (300 * r + 0.5f);
		int dp_height = (int) (300 * r + 0.5f);

		_pwindo = new PopupWindow(layout, dp_width, dp_height, true);

		View parent = Globals.mainActivity.getWindow().getDecorView();

		_pwindo.showAtLocation(parent, Gravity.CENTER, 0, 0);

		Button closeButton = (Button) layout
				.findViewById(R.id.freemium_social_media_share_close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_pwindo.dismiss();
			}
		});

		Button fbShare = (Button) layout
				.findViewById(R.id.freemium_facebook_share_button);
		fbShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareIntent("facebook");
			}

		});
		Button gplusShare = (Button) layout
				.findViewById(R.id.freemium_gplus_share_button);
		if (Globals.amazon) {
			// INVISIBLE rather than GONE keeps the button's space, so the layout does not shift.
			gplusShare.setVisibility(View.INVISIBLE);
		} else {
			gplusShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareIntent("googleplus");
				}
			});
		}
	}

	private void shareIntent(String socialmedia) {
		if (socialmedia.equals("facebook")) {
		}
		if (socialmedia.equals("googleplus")) {

		}
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		// This flag clears the chosen share activity from the task when the task is reset, so
		// returning to the app from the launcher shows the app rather than the share screen.
		share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		share.putExtra(
				Intent.EXTRA_TEXT,
				"https://play.google.com/store/apps/details?id=com.selrevel.weekcalfree&referrer=utm_source%3DWeekcal%2520app%26utm_medium%3Dnag%2520screen%26utm_campaign%3DShare%2520love%2520on%2520G%252B%2520or%2520facebook");

		// A negative request code means no result is delivered back to the activity.
		Globals.mainActivity.startActivityForResult(
				Intent.createChooser(share, "Share?"), -1);
	}
}
