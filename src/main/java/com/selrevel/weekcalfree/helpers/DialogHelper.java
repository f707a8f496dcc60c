package com.selrevel.weekcalfree.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.events.DialogEventListener;

/**
 * The app's plain dialogs: a message with an OK button, and the question whether a change to a
 * recurring event is for this occurrence or for all of them.
 */
public class DialogHelper {

	public static void showAlertDialog(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	public static void createRecurringEventDialog(DialogEventListener listener) {
		createRecurringEventDialog(Globals.mainActivity, listener);
	}

	/**
	 * "Only this one" and "all" reach the listener as onRecurringEventsChangeOne and
	 * onRecurringEventsChangeAll; Cancel, Back and a tap outside reach it as onCancelled, so a
	 * dragged event can be put back.
	 */
	public static void createRecurringEventDialog(Context context, final DialogEventListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.edit);
		builder.setMessage(R.string.edit_event_isrecurring);

		builder.setNeutralButton(R.string.only_this_one, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				listener.onRecurringEventsChangeOne();
			}
		});
		builder.setPositiveButton(R.string.all, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				listener.onRecurringEventsChangeAll();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				listener.onCancelled();
			}
		});
		builder.create().show();
	}
}
