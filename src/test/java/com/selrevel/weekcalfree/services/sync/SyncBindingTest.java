/*
 * Checks through Robolectric's package manager that the manifest ties one account type to one
 * content authority. The service resolving the sync adapter action must be
 * CalendarsSyncAdapterService, and its sync-adapter metadata must name both values. The
 * authenticator's metadata must name the same type, and a provider must resolve for the authority.
 * Both services are also created and bound.
 */
package com.selrevel.weekcalfree.services.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The sync account SplashActivity adds only syncs when the manifest joins its account type and
 * authority: an authenticator for the type, a provider for the authority and a sync adapter
 * service declared for both.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncBindingTest {
	/**
	 * The namespace that the android: attributes of the metadata roots are read under; any other
	 * namespace makes getAttributeValue return null.
	 */
	private static final String ANDROID = "http://schemas.android.com/apk/res/android";
	/**
	 * Both metadata files must name this type and the provider must serve the authority below, or
	 * the asserts fail.
	 */
	private static final String ACCOUNT_TYPE = "com.selrevel.weekcalfree.ACCOUNT";
	private static final String AUTHORITY = "com.selrevel.weekcalfree.PROVIDER";

	@Test
	public void accountTypeAndAuthorityAreServed() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PackageManager pm = context.getPackageManager();

		ServiceInfo sync = service(pm, "android.content.SyncAdapter");
		assertEquals(CalendarsSyncAdapterService.class.getName(), sync.name);
		// The parser comes back on the root element, so the attribute reads below see the root's
		// attributes.
		XmlResourceParser xml = metaData(pm, sync, "android.content.SyncAdapter", "sync-adapter");
		assertEquals(ACCOUNT_TYPE, xml.getAttributeValue(ANDROID, "accountType"));
		assertEquals(AUTHORITY, xml.getAttributeValue(ANDROID, "contentAuthority"));
		// A non-null binder for the same action the framework binds with shows the service answers
		// it.
		assertNotNull(Robolectric.buildService(CalendarsSyncAdapterService.class).create().get().onBind(new Intent("android.content.SyncAdapter")));

		ServiceInfo auth = service(pm, "android.accounts.AccountAuthenticator");
		xml = metaData(pm, auth, "android.accounts.AccountAuthenticator", "account-authenticator");
		assertEquals(ACCOUNT_TYPE, xml.getAttributeValue(ANDROID, "accountType"));
		assertNotNull(Robolectric.buildService(AuthenticatorService.class).create().get().onBind(new Intent("android.accounts.AccountAuthenticator")));

		// With flags 0, the provider info is null when no provider declares the authority.
		ProviderInfo provider = pm.resolveContentProvider(AUTHORITY, 0);
		assertNotNull(provider);
		assertEquals(SyncProvider.class.getName(), provider.name);
	}

	private static ServiceInfo service(PackageManager pm, String action) {
		// Restricting to the app's package means only its own declarations count.
		Intent intent = new Intent(action).setPackage("com.selrevel.weekcalfree");
		// GET_META_DATA fills serviceInfo's metadata; without it, loadXmlMetaData finds nothing.
		List<ResolveInfo> found = pm.queryIntentServices(intent, PackageManager.GET_META_DATA);
		// No matching service and a duplicate both fail, with the action as the message.
		assertEquals(action, 1, found.size());
		return found.get(0).serviceInfo;
	}

	private static XmlResourceParser metaData(PackageManager pm, ServiceInfo info, String name, String tag) throws Exception {
		// This is null when the service has no meta-data entry under that name.
		XmlResourceParser xml = info.loadXmlMetaData(pm, name);
		assertNotNull(name, xml);
		// Skips the document start and any events before the first start tag, the root.
		while (xml.next() != XmlResourceParser.START_TAG) {
		}
		assertEquals(tag, xml.getName());
		return xml;
	}
}
