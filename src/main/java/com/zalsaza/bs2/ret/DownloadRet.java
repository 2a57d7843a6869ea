/*
 * Extends CallRet with the response body, which it keeps only for a success status.
 */
package com.zalsaza.bs2.ret;

import com.zalsaza.bs2.util.HttpResponse;

/**
 * The answer to a download: the object's bytes (or the asked range of them) when it succeeded.
 */
public class DownloadRet extends CallRet {
	private byte[] data;

	public DownloadRet(HttpResponse resp) {
		super(resp);
		// Integer division accepts every 2xx: 200 and 206 both give 2, while 404 gives 4 and
		// leaves data null.
		data = statusCode / 100 == 2 ? resp.getBody() : null;
	}

	/** The bytes, or null when the server refused or did not find the object. */
	public byte[] getData() {
		return data;
	}
}
