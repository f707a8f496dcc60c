package com.selrevel.weekcalfree.helpers;

import android.content.Context;

/**
 * Helper of the header spinner. HeaderSpinnerAdapter creates one and reads nothing from it.
 */
public class SpinnerHelper {

	public SpinnerHelper(Context context) {
	}
}
