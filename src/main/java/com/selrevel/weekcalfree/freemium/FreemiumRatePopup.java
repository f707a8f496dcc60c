/*
 * Shows a modal 300x300 dp rate popup centred over the main activity's decor view as soon as it is
 * constructed. The close button dismisses the inner _pwindo, and the rate button calls
 * Globals.launchMarket. When Globals.amazon is set, the rate button is reskinned with an Amazon
 * logo and given a fixed size before its listener is attached.
 */
package com.selrevel.weekcalfree.freemium;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.helpers.Globals;
import com.telnetro.utils.DisplayUtils;

public class FreemiumRatePopup extends PopupWindow {
	private FreemiumRatePopup _popUpWindow;
	private PopupWindow _pwindo;

	public FreemiumRatePopup(Context context) {
		super(context);

		_popUpWindow = this;
		LayoutInflater inflater = (LayoutInflater) Globals.mainActivity
				.getSystemService("layout_inflater");
		// With a non-null root, the two-argument inflate attaches the layout to that view and
		// returns the root; if the activity has no popup_element_rate view, the root is null and
		// the inflated layout itself comes back.
		View layout = inflater.inflate(
				R.layout.freemium_socialmedia_rate_overlay,
				(ViewGroup) Globals.mainActivity
						.findViewById(R.id.popup_element_rate));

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

		ImageButton rateUsButton = (ImageButton) layout
				.findViewById(R.id.freemium_rateus_button);
		if (Globals.amazon) {
			rateUsButton.setBackgroundResource(R.drawable.logo_amazon);
			// Replaces the XML layout params with a fixed 210x100 dp size, converted to pixels and
			// centred horizontally in a LinearLayout parent.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(
					210, Globals.mainActivity), DisplayUtils.dpToPx(100,
					Globals.mainActivity));
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			rateUsButton.setLayoutParams(layoutParams);
		}
		rateUsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Globals.launchMarket();
			}
		});
	}
}
