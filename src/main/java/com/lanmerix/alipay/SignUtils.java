/*
 * Signs content with an RSA private key given as Base64-encoded PKCS#8, using SHA-256 when rsa2 is
 * set and SHA-1 otherwise.
 */
package com.lanmerix.alipay;

import android.util.Base64;

import com.lanmerix.lib.ecLogUtil;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class SignUtils {
	private static String TAG = "SignUtils";

	// Base64 RSA signature of the UTF-8 content; a key that cannot be read gives "".
	public static String sign(String content, String privateKey, boolean rsa2) {
		try {
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
			Signature signature = Signature.getInstance(rsa2 ? "SHA256withRSA" : "SHA1withRSA");
			signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(keySpec));
			signature.update(content.getBytes("UTF-8"));
			// NO_WRAP keeps the encoded signature free of line breaks.
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			ecLogUtil.ecLogError(TAG, "sign failed: " + e);
			// Any exception, not only an unreadable key, ends here, so callers have to treat "" as
			// a failed signature.
			return "";
		}
	}
}
