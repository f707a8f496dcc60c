package com.telnetro.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.UUID;

/**
 * Facts about the build and the device the app runs on.
 */
public class Environment {
	
	/**
	 * Subject of the certificate the Android build tools sign debug builds with.
	 */
	private static final String _DEBUG_CERTIFICATE_SUBJECT = "CN=Android Debug";
	
	/**
	 * Whether this is a release build: the app is signed, and by no debug certificate. Unsigned
	 * and debug-signed builds (development) give false, and the callers then switch to test mode.
	 * 
	 * @param context
	 * @return boolean
	 */
	public static boolean isSigned(Context context) {
		Signature[] signatures;
		
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			signatures = info.signatures;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		
		if (signatures == null || signatures.length == 0) {
			return false;
		}
		
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			for (Signature signature : signatures) {
				X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
				if (cert.getSubjectX500Principal().getName().contains(_DEBUG_CERTIFICATE_SUBJECT)) {
					return false;
				}
			}
		} catch (Exception e) {
			// A signature that is no readable certificate proves nothing.
			return false;
		}
		
		return true;
	}
	
	/**
	 * Identifier of this device and app that stays the same across launches: the Android id, or
	 * else a random one made on first use and kept in the preferences.
	 * 
	 * @param context
	 * @return String, never null
	 */
	public static String getUniqueIdentifier(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		if (id == null || id.length() == 0) {
			SharedPreferences prefs = context.getSharedPreferences("UniqueIdentifier", Context.MODE_PRIVATE);
			id = prefs.getString("UniqueIdentifier", null);
			
			if (id == null) {
				id = UUID.randomUUID().toString();
				prefs.edit().putString("UniqueIdentifier", id).commit();
			}
		}
		
		return id;
	}
}
