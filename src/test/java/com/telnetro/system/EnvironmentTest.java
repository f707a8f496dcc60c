/*
 * Checks Environment.isSigned against the package's signing certificate, and that
 * getUniqueIdentifier returns the same non-null value on repeated calls. The helper replaces the
 * signatures in Robolectric's package info, so each isSigned call sees the chosen certificate:
 * none, the debug one from Device, or a separate release-style one.
 */
package com.telnetro.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentTest {

	// A self-signed test certificate made with keytool: CN=Release Example.
	private static final String RELEASE_CERT = "MIIBjDCCATKgAwIBAgIJAIMIadxMdowEMAoGCCqGSM49BAMCMDkxCzAJBgNVBAYTAk5MMRAwDgYDVQQKEwdFeGFtcGxlMRgwFgYDVQQDEw9SZWxlYXNlIEV4YW1wbGUwIBcNMjYxMjE2MjA1NDU0WhgPMjEyNjExMjIyMDU0NTRaMDkxCzAJBgNVBAYTAk5MMRAwDgYDVQQKEwdFeGFtcGxlMRgwFgYDVQQDEw9SZWxlYXNlIEV4YW1wbGUwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAATIFSKCmY+pUitNVTB4t9yfkkPIxLV0gQ4uwW7GD6tmeZNpe57bojlAG6Dt8+0w0mfpQ5W82GsprmOU9g/VaxTMoyEwHzAdBgNVHQ4EFgQU1FzMltgYOXRgZ8UM+H7R92jnnwEwCgYIKoZIzj0EAwIDSAAwRQIhANc1WHdpBP4EVIyNwCYiO4nQZ7iNFdEF84a14EGEOUo2AiBMaVB4If6kP++19oVGal/LGCpsqdg8V6U8+Pgo3FwYbA==";

	private Context _context = RuntimeEnvironment.getApplication();

	private void _signWith(String cert) {
		// Writes straight into the shadow package manager's mutable PackageInfo, so the next
		// lookup of this package's signatures sees it; the Base64 text is decoded into the
		// certificate bytes.
		shadowOf(_context.getPackageManager()).getInternalMutablePackageInfo(_context.getPackageName()).signatures =
				new Signature[] { new Signature(Base64.decode(cert, Base64.DEFAULT)) };
	}

	@Test
	public void thisUnsignedBuildIsNotSigned() {
		assertFalse(Environment.isSigned(_context));
	}

	@Test
	public void decidesFromTheSigningCertificate() {
		_signWith(Device.DEBUG_CERT);
		// The debug certificate alone does not count as signed.
		assertFalse(Environment.isSigned(_context));
		_signWith(RELEASE_CERT);
		assertTrue(Environment.isSigned(_context));
	}

	@Test
	public void uniqueIdentifierStaysTheSame() {
		String id = Environment.getUniqueIdentifier(_context);
		assertNotNull(id);
		assertEquals(id, Environment.getUniqueIdentifier(_context));
	}
}
