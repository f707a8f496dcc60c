/*
 * Layout container for the denied overlay; once it is inflated from XML, its store button calls
 * Globals.launchMarket.
 */
package com.selrevel.weekcalfree.freemium;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.helpers.Globals;

public class FreemiumOverlay extends LinearLayout {
	public FreemiumOverlay(Context context) {
		super(context);
	}

	public FreemiumOverlay(Context context, AttributeSet set) {
		super(context, set);
	}

	@Override
	protected void onFinishInflate() {
		Button gotoPlayStore = (Button) findViewById(R.id.freemium_denied_overlay_button);
		// If the layout lacks this button, findViewById returns null and the resulting exception
		// is swallowed, leaving the overlay without a listener.
		try {
			gotoPlayStore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Globals.launchMarket();
				}
			});
		} catch (Exception e) {
		}
	}
}
