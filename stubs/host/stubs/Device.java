package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import com.android.providers.calendar.CalendarProviderStandIn;
import com.android.providers.contacts.ContactsProviderStandIn;
import com.selrevel.weekcalfree.activities.CalendarStoreActivity;
import com.selrevel.weekcalfree.helpers.ActivityHelper;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.events.EventAction;
import com.selrevel.weekcalfree.services.sync.CalendarsSyncAdapterService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the phone the app is installed on, in its host Robolectric: the calendar and contacts
 * providers it has, a mounted SD card, the debug certificate the package is installed with (every
 * installed app is signed; this build is not release-signed), the stand-in server for the app's
 * servers, a new process for the app, its clock (run, settle, waitFor), and the launcher that starts
 * the app and follows the activities it hands over to.
 */
public class Device {

	/** A debug certificate made with keytool: CN=Android Debug, O=Android, C=US. */
	public static final String DEBUG_CERT = "MIIBiDCCAS6gAwIBAgIJAMlMLoiMr6WIMAoGCCqGSM49BAMCMDcxCzAJBgNVBAYTAlVTMRAwDgYDVQQKEwdBbmRyb2lkMRYwFAYDVQQDEw1BbmRyb2lkIERlYnVnMCAXDTI2MTIxNjIwNTQ1NFoYDzIxMjYxMTIyMjA1NDU0WjA3MQswCQYDVQQGEwJVUzEQMA4GA1UEChMHQW5kcm9pZDEWMBQGA1UEAxMNQW5kcm9pZCBEZWJ1ZzBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABO4XwZnHtQXclJhaU07chJBw7g+DVESGQ2rs86h3ih2m21QVJH6Z6UZVJWszzx1j+Y70OB1DZSsC3VVU2L4fxuWjITAfMB0GA1UdDgQWBBQtM9GZQbhNn1WZS85Ga12DOstBmjAKBggqhkjOPQQDAgNIADBFAiEA3eGVXZeQAXRlj1LEvsVrVtZnZv7mpQee371FrnieDPsCIGWX4xHqs72XZ9yq3JFw3pUj4143pIBjxpx1q+3m3hJ+";

	/**
	 * Sets the phone up as the app finds it on a device: providers, SD card, signature, servers;
	 * the app starts in a new process.
	 */
	public static void install() throws Exception {
		_newProcess();
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature(Base64.decode(DEBUG_CERT, Base64.DEFAULT)) };
		StandInServer.start();
	}

	/**
	 * The host keeps the app's classes loaded from one test to the next: once the threads of the
	 * last test's app have ended, the statics are cleared that a new process of the app would not
	 * hold (the activities it tracks, a copied event, the event handed to a screen, the day the
	 * pages begin on, the store's depth, the sync adapter).
	 */
	private static void _newProcess() throws Exception {
		_waitForAppThreads();
		ActivityHelper.activities.clear();
		EventAction.copiedEvent = null;
		Globals.intentCalendarEvent = null;
		Globals.viewPagerBeginCalendar = null;
		ReflectionHelpers.setStaticField(CalendarStoreActivity.class, "_depth", 0);
		ReflectionHelpers.setStaticField(CalendarsSyncAdapterService.class, "sSyncAdapter", null);
	}

	/**
	 * Lets the main looper run for the given time, as the phone's clock would.
	 */
	public static void run(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Runs the main looper for a while, each step only once the app's own threads (the views fill
	 * their events and the upload runs off the main thread) are done: a week view's filling thread
	 * sets the text of event views that the main thread may have attached meanwhile.
	 */
	public static void settle() throws Exception {
		for (int i = 0; i < 8; i++) {
			_waitForAppThreads();
			run(100);
		}
	}

	/**
	 * Runs the main looper while the app's threads and the stand-in servers work, until the condition
	 * holds (5 s at most).
	 */
	public static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			run(25);
		}
		if (!done.getAsBoolean())
			throw new AssertionError("timed out");
	}

	/** Waits, 5 s at most, until no thread that the app started (Thread-n) runs. */
	private static void _waitForAppThreads() throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && _busy(); )
			Thread.sleep(5);
	}

	private static boolean _busy() {
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.isAlive() && thread.getName().matches("Thread-\\d+"))
				return true;
		return false;
	}

	/**
	 * Starts the activity an intent names and then each activity of this app that it hands over to,
	 * in order, as the system would.
	 *
	 * @return the activities started, the first one first
	 */
	public static List<Activity> start(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<Activity> started = new ArrayList<Activity>();
		LinkedList<Intent> pending = new LinkedList<Intent>();
		pending.add(intent);
		while (!pending.isEmpty()) {
			intent = pending.removeFirst();
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				started.add(Robolectric.buildActivity(type, intent).setup().get());
				run(500);
			}
			// the host hands out the most recent start first
			int at = pending.size();
			for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
				pending.add(at, next);
		}
		return started;
	}

	/**
	 * Starts the app from the launcher: the launcher activity of its manifest.
	 */
	public static List<Activity> launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}
}
