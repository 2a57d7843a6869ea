/*
 * Static front of the resolver: every call goes through impl(), which creates one SmartDnsImpl on
 * first use and passes it the settings and lookups. release stops that instance and drops it, so
 * the next call builds a fresh one.
 */
package com.privonix.smartdns;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Resolves host names through HTTP-DNS servers, with the system resolver as the fallback, and
 * caches the answers. The first call creates the resolver; release ends it.
 */
public class SmartDns {
	/**
	 * The HTTP-DNS servers that setDefaultHttpDnsAddr(true) puts in use. They are host names, so
	 * that a hosts file can point a run at a server of its choosing.
	 */
	public static String[] DEFAULT_HTTP_DNS_ADDR = { "dns1.httpdns.example", "dns2.httpdns.example" };

	public static class DNS_RES {
		/** True exactly when IPList holds at least one address. */
		public boolean success;
		public ArrayList<String> IPList = new ArrayList<String>();
		public String errMsg;
	}

	private static SmartDnsImpl sImpl;

	/**
	 * A fresh instance, as after release, starts with no HTTP-DNS servers and a 300000 ms cache
	 * expiry, so settings made before release must be made again.
	 */
	private static synchronized SmartDnsImpl impl() {
		if (sImpl == null) {
			sImpl = new SmartDnsImpl();
		}
		return sImpl;
	}

	/** With true the default HTTP-DNS servers are asked; with false only the system resolver. */
	public static void setDefaultHttpDnsAddr(boolean useDefault) {
		// The list is copied into the resolver, so a later change to DEFAULT_HTTP_DNS_ADDR affects
		// only later calls.
		impl().setHttpDnsServers(useDefault ? Arrays.asList(DEFAULT_HTTP_DNS_ADDR) : new ArrayList<String>());
	}

	public static void setDnsCacheExpireTimeMs(long expireMs) {
		impl().mCacheExpireMs = expireMs;
	}

	public static synchronized void release() {
		if (sImpl != null) {
			sImpl.release();
			sImpl = null;
		}
	}

	/**
	 * Waits at most timeoutMs for the addresses of host. reqCap is how many HTTP-DNS servers are
	 * asked at once (0: all of them); the others are asked one second later if no answer came.
	 */
	public static DNS_RES getByName(String host, int timeoutMs, int reqCap) {
		return impl().getByName(host, timeoutMs, reqCap);
	}
}
