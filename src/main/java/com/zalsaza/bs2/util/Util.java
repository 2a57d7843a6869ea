/*
 * Signs object-store requests: getAuthorization takes an HMAC-SHA1 over the request's method,
 * bucket, object name and expiry, then packs it with the access key and the expiry into one header
 * value.
 */
package com.zalsaza.bs2.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Util {
	/**
	 * The Authorization value of a request: "accessKey:signature:expires", where the signature is
	 * the Base64 of the HMAC-SHA1, keyed with the access secret, of
	 * "method\nbucket\nfileName\nexpires".
	 */
	public static String getAuthorization(String method, String fileName, String expires,
			String bucket, String accessKey, String accessSecret) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(accessSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			String toSign = method + "\n" + bucket + "\n" + fileName + "\n" + expires;
			byte[] signature = mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8));
			// NO_WRAP stops Base64 from adding line breaks, which would split the header line.
			return accessKey + ":" + Base64.encodeToString(signature, Base64.NO_WRAP) + ":" + expires;
		} catch (GeneralSecurityException e) {
			// Checked crypto failures are rethrown unchecked, so callers need no handler.
			throw new IllegalStateException(e);
		}
	}
}
