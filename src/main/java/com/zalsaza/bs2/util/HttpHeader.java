/*
 * Builds the text of an HTTP/1.1 request head: the setters fill the method, the target and the
 * headers, toString renders them in CRLF form for the socket, and clear empties everything so that
 * one instance can serve the next request.
 */
package com.zalsaza.bs2.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * The head of an HTTP/1.1 request: method, target and headers, one of each name.
 */
public class HttpHeader {
	private String method;
	private String uri;
	private String cmdline;
	/**
	 * CASE_INSENSITIVE_ORDER makes "content-length" and "Content-Length" one key, and toString
	 * writes the headers sorted by name in that order.
	 */
	private TreeMap<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	public void clear() {
		method = null;
		uri = null;
		cmdline = null;
		headers.clear();
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/** The object's name; the request target is "/" and the name. */
	public void setUri(String uri) {
		this.uri = uri;
	}

	/** A request target (without its leading "/") that takes the place of the object's name. */
	public void setCmdline(String cmdline) {
		this.cmdline = cmdline;
	}

	/** Sets a header; one already there under the same name, in any case, is replaced. */
	public void addHeader(String name, String value) {
		// The remove is needed because TreeMap.put keeps the existing key's spelling, so setting
		// "content-type" over "Content-Type" would otherwise still print the old case.
		headers.remove(name);
		headers.put(name, value);
	}

	/** The whole head, ending with the empty line. */
	@Override
	public String toString() {
		StringBuilder head = new StringBuilder();
		// Example: method GET, uri "a.jpg" and no cmdline give "GET /a.jpg HTTP/1.1"; a set
		// cmdline wins over uri.
		head.append(method).append(" /").append(cmdline != null ? cmdline : uri).append(" HTTP/1.1\r\n");
		for (Map.Entry<String, String> header : headers.entrySet()) {
			head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}
		return head.append("\r\n").toString();
	}
}
