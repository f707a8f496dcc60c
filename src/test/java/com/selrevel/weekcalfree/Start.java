package com.selrevel.weekcalfree;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.selrevel.weekcalfree.activities.WeekCalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.Device;

/**
 * The app's start in its host: `mvn -B test -Dtest=Start`. Launches the launcher activity on the
 * stand-in phone, prints each activity it hands over to and writes target/screen.png of the main
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		Device.install();
		for (Activity activity : Device.launch()) {
			System.out.println((activity.isFinishing() ? "Started and finished: " : "Shows: ") + activity.getClass().getName());
			if (activity instanceof WeekCalActivity)
				screenshot(activity, "target/screen.png");
		}
	}

	/**
	 * Draws an activity's window into a PNG file.
	 */
	public static void screenshot(Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
