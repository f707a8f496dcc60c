package com.telnetro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.io.File;

/**
 * Screen and view helpers.
 */
public class DisplayUtils {
	
	/**
	 * Density-independent pixels to pixels, rounded to the nearest pixel.
	 * 
	 * @param dp
	 * @param context
	 * @return int
	 */
	public static int dpToPx(int dp, Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
	
	/**
	 * Decodes an image file.
	 * 
	 * @param file
	 * @return Bitmap, or null when the file is null, missing or not an image
	 */
	public static Bitmap getBitmapFromFile(File file) {
		if (file == null) {
			return null;
		}
		
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}
	
	/**
	 * Brightness of a colour as the grey value it would have in black and white.
	 * 
	 * @param color
	 * @return 0 (black) to 255 (white)
	 */
	public static int getMonochroomColor(int color) {
		return (int) (0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color));
	}
	
	/**
	 * Fades the view out to minAlpha and back in, the given number of times. The view ends fully
	 * opaque.
	 * 
	 * @param view
	 * @param duration milliseconds of one fade
	 * @param times
	 * @param minAlpha
	 */
	public static void blinkView(View view, int duration, int times, float minAlpha) {
		if (view == null) {
			return;
		}
		
		AlphaAnimation animation = new AlphaAnimation(1f, minAlpha);
		animation.setDuration(duration);
		animation.setRepeatMode(Animation.REVERSE);
		// Every blink is a fade out and a fade back in.
		animation.setRepeatCount(times * 2 - 1);
		view.startAnimation(animation);
	}
	
	/**
	 * Asks every parent of the view not to intercept the touch events that follow, so scrolling
	 * parents leave the gesture to the view.
	 * 
	 * @param view
	 */
	public static void requestDisallowInterceptTouchEventRecursive(View view) {
		ViewParent parent = view.getParent();
		
		while (parent != null) {
			parent.requestDisallowInterceptTouchEvent(true);
			parent = parent.getParent();
		}
	}
}
