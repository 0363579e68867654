/*
 * Reads the app's own signing certificate through the package manager and returns the text of its
 * public key. Any exception, from the package lookup through the certificate parsing, gives "" as
 * well.
 */
package com.ralrelix.octopus.util.zhongyin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class GetPublicKey {
	/**
	 * The public key of the app's signing certificate, or "" when there is none.
	 */
	public static String getSignInfo(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (info.signatures == null || info.signatures.length == 0) return "";
			// Only the first signature is used, even when the package has several.
			Signature sign = info.signatures[0];
			// The signature bytes are parsed as an X.509 certificate to reach the key.
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(sign.toByteArray()));
			// The key's toString form is returned, not its encoded bytes, so the exact text
			// depends on the security provider.
			return cert.getPublicKey().toString();
		} catch (Exception e) {
			return "";
		}
	}
}
