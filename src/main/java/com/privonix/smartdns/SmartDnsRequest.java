/*
 * Runs one lookup and reports it through done. done records the lookup's detail in the stats,
 * caches any addresses found and wakes the getByName waiting on the request's lock object. An
 * HTTP-DNS lookup with no result can go on to the system resolver, which SmartDnsRequestCtrl lets
 * run once per request id.
 */
package com.privonix.smartdns;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One lookup of a host, at one HTTP-DNS server or through the system resolver. An HTTP-DNS server
 * gets a POST of "dn=<host>" at http://<server>/d and answers the host's addresses, one a line,
 * or nothing for a host it does not know.
 */
public class SmartDnsRequest {
	SmartDnsImpl mSmart;
	String mHost;
	String mHttpSrv;
	int mRid;
	SmartDnsRequestCtrl mCtrl;

	public SmartDnsRequest(SmartDnsImpl smart, String host, String httpSrv, int rid,
			SmartDnsRequestCtrl ctrl) {
		mSmart = smart;
		mHost = host;
		mHttpSrv = httpSrv;
		mRid = rid;
		mCtrl = ctrl;
	}

	public int getRid() {
		return mRid;
	}

	/**
	 * Asks mHttpSrv. When it gives no address and bSwitch is set, the system resolver is asked at
	 * once.
	 */
	public void queryByHttpDns(Integer waiter, boolean bSwitch) {
		long begin = System.currentTimeMillis();
		ArrayList<String> ips = new ArrayList<String>();
		String answer = SDnsCommon.httpPost("http://" + mHttpSrv + "/d", "dn=" + mHost);
		if (answer != null) {
			// Lines are trimmed, so carriage returns and blank lines in the answer still yield
			// bare addresses; a null answer leaves ips empty.
			for (String line : answer.split("\n")) {
				if (line.trim().length() > 0) {
					ips.add(line.trim());
				}
			}
		}
		// done runs before the fallback, so the waiter wakes, finds no cache entry and waits again
		// for the system resolver.
		done(waiter, ips, mHttpSrv, begin);
		if (ips.isEmpty() && bSwitch) {
			queryByHostName(waiter, mRid);
		}
	}

	/** The fallback; only the first call for a request id asks. */
	public void queryByHostName(Integer waiter, int rid) {
		if (mCtrl.isSwitchFinished(rid)) {
			return;
		}
		long begin = System.currentTimeMillis();
		ArrayList<String> ips = new ArrayList<String>();
		try {
			for (InetAddress addr : InetAddress.getAllByName(mHost)) {
				ips.add(addr.getHostAddress());
			}
		} catch (UnknownHostException e) {
			Log.i(SDnsCommon.TAG, "system resolver: " + e.getMessage());
		}
		done(waiter, ips, "api", begin);
	}

	private void done(Integer waiter, ArrayList<String> ips, String resPath, long begin) {
		long cost = System.currentTimeMillis() - begin;
		JSONObject detail = new JSONObject();
		try {
			detail.put("resPath", resPath);
			detail.put("result", ips.toString());
			detail.put("cost", cost);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mSmart.mStats.addRequestDetail(mRid, detail);
		// Only a non-empty result is cached, and a later non-empty one for the same host replaces
		// it; the waiter is woken either way.
		if (!ips.isEmpty()) {
			mSmart.mStats.setRequestRes(mRid, ips.toString(), resPath, cost);
			mSmart.putCache(mHost, ips);
		}
		synchronized (waiter) {
			waiter.notifyAll();
		}
	}
}
