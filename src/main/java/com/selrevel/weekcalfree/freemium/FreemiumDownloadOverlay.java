/*
 * Builds and immediately shows a modal 300x300 dp popup centred over the main activity, with a
 * close button that dismisses it and a second button that hands off to Globals.launchMarket. All
 * the work happens in the constructor, so creating an instance is what displays it; the instance
 * itself is never shown, only the inner _pwindo.
 */
package com.selrevel.weekcalfree.freemium;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.helpers.Globals;

public class FreemiumDownloadOverlay extends PopupWindow {
	private FreemiumDownloadOverlay _popUpWindow;
	private PopupWindow _pwindo;

	public FreemiumDownloadOverlay( Context context) {
		super(context);
		_popUpWindow = this;
		LayoutInflater inflater = (LayoutInflater) Globals.mainActivity
				.getSystemService("layout_inflater");
		View layout = inflater.inflate(R.layout.freemium_download_popup,
				(ViewGroup) Globals.mainActivity
						.findViewById(R.id.popup_element_download));

		final float scale = Globals.mainActivity.getResources()
				.getDisplayMetrics().density;
		// Converts dp to pixels, rounding to nearest: at density 1.5, 300 * 1.5 + 0.5 = 450.5,
		// which truncates to 450 px.
		int dp_width = (int) (300 * scale + 0.5f);
		int dp_height = (int) (300 * scale + 0.5f);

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

		Button rateUsButton = (Button) layout
				.findViewById(R.id.freemium_denied_overlay_button);
		rateUsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Globals.launchMarket();
			}
		});
	}
}
