/*
 * Holds what a subclass needs to talk to one object-store host: the bucket and keys, the host
 * name, the open socket, and a reusable request head whose Date header is formatted with
 * dateFormat. fullHost must be set before connect, and the socket stays open from connect until
 * close.
 */
package com.zalsaza.bs2;

import com.zalsaza.bs2.util.Config;
import com.zalsaza.bs2.util.HttpHeader;
import com.zalsaza.bs2.util.NetUtils;

import java.io.IOException;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A connection to one host of the object store, with the request head that is sent on it.
 */
public class BaseClient {
	protected AppInfo appInfo;
	protected String fullHost;
	protected Socket socket;
	protected HttpHeader httpHeader = new HttpHeader();
	/** The RFC 1123 date of the Date header. */
	protected DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

	public BaseClient(AppInfo info) {
		appInfo = info;
		// SimpleDateFormat uses the device's zone by default; without GMT here the local hour
		// would be printed under the literal 'GMT' label.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/** Resolves fullHost through HTTP-DNS and opens the socket to it. */
	public void connect() throws Exception {
		String ip = NetUtils.getIpByDnsURL("http://" + fullHost);
		// NetUtils gives the URL back when no resolver knows the host.
		socket = new Socket(ip.startsWith("http://") ? fullHost : ip, Config.UD_PORT);
	}

	/** Closes the socket; a second call does nothing. */
	public void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}
}
