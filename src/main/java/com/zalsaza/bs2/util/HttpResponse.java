/*
 * Parses one HTTP response from a raw socket stream: readResponse reads the status line and
 * headers byte by byte through readLine, then the body, and the getters are only meaningful after
 * it returns. Header names are matched in any case.
 */
package com.zalsaza.bs2.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * An HTTP/1.x response read from a socket: status, headers (looked up in any case) and body.
 */
public class HttpResponse {
	private int rspCode;
	private TreeMap<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private byte[] body;

	/** Reads the status line, the headers, and Content-Length bytes of body, or all up to the end. */
	public void readResponse(InputStream in) throws IOException {
		String status = readLine(in);
		String[] parts = status.split(" ");
		if (!status.startsWith("HTTP/") || parts.length < 2) {
			throw new IOException("not an HTTP response: " + status);
		}
		// In "HTTP/1.1 206 Partial Content", parts[1] is "206"; a code that is not a number throws
		// NumberFormatException.
		rspCode = Integer.parseInt(parts[1]);
		// The head ends at the first empty line; lines with no colon, or one in first place, are
		// skipped, and a repeated header keeps its last value.
		for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
		}
		String length = headers.get("Content-Length");
		// Without Content-Length, left starts at Long.MAX_VALUE, so the loop runs until the peer
		// closes the stream.
		long left = length == null ? Long.MAX_VALUE : Long.parseLong(length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// Each read asks for no more than is left, so bytes past the body stay unread in the
		// stream; with Content-Length 10000 the loop reads 8192 and then 1808.
		while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
			out.write(buf, 0, n);
			left -= n;
		}
		// A short body is an error only when a length was promised; a body read to the end of the
		// stream may have any size.
		if (length != null && left > 0) {
			throw new EOFException("body cut short, " + left + " bytes missing");
		}
		body = out.toByteArray();
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		// Reading one byte at a time buffers nothing past the head, which leaves the body for the
		// loop above; each byte becomes one char, which suits ASCII heads.
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				throw new EOFException("connection closed in the response head");
			}
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	public int getRspCode() {
		return rspCode;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public String getHeader(String name) {
		return headers.get(name);
	}

	public byte[] getBody() {
		return body;
	}
}
