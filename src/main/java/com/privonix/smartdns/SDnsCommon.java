/*
 * Holds the log tag shared by the smartdns classes and the one HTTP helper they use to post a form
 * body and read back the text answer.
 */
package com.privonix.smartdns;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SDnsCommon {
	public static final String TAG = "SmartDns";

	/**
	 * Posts params to url. Returns the answer's body, or null when the server can't be reached or
	 * answers other than 200.
	 */
	public static String httpPost(String url, String params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and each read wait at most 3000 ms; a timeout is an IOException, so it
			// ends in the null return below.
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(params.getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			Log.w(TAG, url + ": " + e);
			return null;
		} finally {
			// conn stays null when the URL fails to parse, so disconnect is reached only for a
			// connection object that was created.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
