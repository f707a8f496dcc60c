/*
 * Gives the Android account framework an authenticator that does nothing. onCreate builds one
 * Authenticator per service instance, and onBind hands that same authenticator's binder to every
 * client that binds. The Service lifecycle runs onCreate before onBind, which this order depends
 * on. All seven callbacks return null and never touch the response.
 */
package com.selrevel.weekcalfree.services.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Authenticator for the app's own account type com.selrevel.weekcalfree.ACCOUNT, which
 * SplashActivity adds so that CalendarsSyncAdapterService can run. The account has no
 * credentials, so the authenticator supports no operation.
 */
public class AuthenticatorService extends Service {
	private Authenticator _authenticator;

	@Override
	public void onCreate() {
		// The authenticator needs a Context, so it is built here with the service itself once the
		// service exists.
		_authenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return _authenticator.getIBinder();
	}

	/**
	 * Declared static, so it keeps no reference to the outer service beyond the Context given to
	 * super.
	 */
	private static class Authenticator extends AbstractAccountAuthenticator {
		public Authenticator(Context context) {
			super(context);
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			return null;
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
			return null;
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
			return null;
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
			return null;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
			return null;
		}
	}
}
