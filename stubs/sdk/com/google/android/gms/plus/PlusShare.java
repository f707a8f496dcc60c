/*
 * Stand-in for the Google+ share intent builder (com.google.android.gms.plus.PlusShare): builds a
 * plain ACTION_SEND intent for the Google+ app (com.google.android.apps.plus, the package the app
 * sends users to), carrying the text and the link.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {

	public static class Builder {
		private final Intent _intent = new Intent(Intent.ACTION_SEND).setPackage("com.google.android.apps.plus");
		private CharSequence _text = "";
		private Uri _contentUrl;

		public Builder(Activity activity) {
		}

		public Builder setType(String mimeType) {
			_intent.setType(mimeType);
			return this;
		}

		public Builder setText(CharSequence text) {
			_text = text;
			return this;
		}

		public Builder setContentUrl(Uri uri) {
			_contentUrl = uri;
			return this;
		}

		public Intent getIntent() {
			return _intent.putExtra(Intent.EXTRA_TEXT, _contentUrl == null ? _text : _text + " " + _contentUrl);
		}
	}
}
