/*
 * Wraps a parsed HttpResponse and keeps only its status code, which subclasses such as DownloadRet
 * check before keeping anything more.
 */
package com.zalsaza.bs2.ret;

import com.zalsaza.bs2.util.HttpResponse;

/**
 * The server's answer to a request.
 */
public class CallRet {
	protected int statusCode;

	public CallRet(HttpResponse resp) {
		statusCode = resp.getRspCode();
	}

	public int getStatusCode() {
		return statusCode;
	}
}
