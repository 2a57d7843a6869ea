/*
 * Answers lookups from a per-host cache. On a miss, getByName sends requests through
 * SmartDnsRequestCtrl and blocks on a per-request lock object. It stops when a request has left an
 * unexpired entry through putCache, or when the timeout runs out. Each lookup copies the server
 * list under that list's own lock, so setHttpDnsServers during a lookup affects only later ones.
 */
package com.privonix.smartdns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The resolver behind SmartDns. It owns the thread pool, the request scheduler and the stats, and
 * keeps each host's answer until the cache expiry time has passed.
 */
public class SmartDnsImpl {
	private static class CacheEntry {
		final ArrayList<String> mIPs;
		final long mExpireAt;

		CacheEntry(ArrayList<String> ips, long expireAt) {
			mIPs = ips;
			mExpireAt = expireAt;
		}
	}

	/**
	 * Read when an entry is put, so a new expiry time applies only to answers cached after it is
	 * set.
	 */
	volatile long mCacheExpireMs = 300000L;
	final SmartDnsStats mStats;
	private final SmartDnsThread mThreadPool;
	private final SmartDnsRequestCtrl mCtrl;
	private final ArrayList<String> mHttpSrvList = new ArrayList<String>();
	private final HashMap<String, CacheEntry> mCache = new HashMap<String, CacheEntry>();
	private final AtomicInteger mRidSeq = new AtomicInteger();

	SmartDnsImpl() {
		mThreadPool = new SmartDnsThread();
		mCtrl = new SmartDnsRequestCtrl(this);
		mStats = new SmartDnsStats(this);
		mCtrl.start();
		mStats.start();
	}

	public SmartDnsThread getThreadPool() {
		return mThreadPool;
	}

	void setHttpDnsServers(List<String> servers) {
		synchronized (mHttpSrvList) {
			mHttpSrvList.clear();
			mHttpSrvList.addAll(servers);
		}
	}

	void release() {
		mCtrl.stop();
		mStats.stop();
		mThreadPool.stop();
	}

	@SuppressWarnings("removal")
	SmartDns.DNS_RES getByName(String host, int timeoutMs, int reqCap) {
		ArrayList<String> ips = getCached(host);
		if (ips == null) {
			int rid = mRidSeq.incrementAndGet();
			// A distinct object per request, since the requests lock on it and notify it.
			Integer waiter = new Integer(rid);
			ArrayList<String> servers;
			synchronized (mHttpSrvList) {
				servers = new ArrayList<String>(mHttpSrvList);
			}
			mStats.insertRequest(rid, timeoutMs, host);
			// end is fixed before the requests go out, so the time spent sending counts against
			// timeoutMs.
			long end = System.currentTimeMillis() + timeoutMs;
			// The waiter's lock is held from before the first request until wait releases it. This
			// keeps a request's notifyAll from landing between the cache check and wait, where it
			// would be lost.
			synchronized (waiter) {
				mCtrl.scheduleGetApiTask(host, rid, waiter, timeoutMs);
				int sent = mCtrl.sendRequest(servers, host, rid, waiter, reqCap > 0 ? reqCap : servers.size());
				mCtrl.sendWithSchedule(new ArrayList<String>(servers.subList(sent, servers.size())), host, rid, waiter);
				long left;
				// Every wake-up re-checks the cache, since a server that answered nothing also
				// notifies. E.g. with timeoutMs 2000, a wake-up after 500 ms with no entry waits
				// about 1500 ms more.
				while ((ips = getCached(host)) == null && (left = end - System.currentTimeMillis()) > 0) {
					try {
						waiter.wait(left);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
			mCtrl.cancelRequest(host);
		}
		SmartDns.DNS_RES res = new SmartDns.DNS_RES();
		res.success = ips != null;
		if (res.success) {
			res.IPList = ips;
		} else {
			res.errMsg = "no address for " + host + " within " + timeoutMs + " ms";
		}
		return res;
	}

	void putCache(String host, ArrayList<String> ips) {
		synchronized (mCache) {
			mCache.put(host, new CacheEntry(ips, System.currentTimeMillis() + mCacheExpireMs));
		}
	}

	private ArrayList<String> getCached(String host) {
		synchronized (mCache) {
			CacheEntry entry = mCache.get(host);
			// Expired entries are removed when read, so an entry stays in the map until the first
			// lookup after its expiry.
			if (entry == null || entry.mExpireAt <= System.currentTimeMillis()) {
				mCache.remove(host);
				return null;
			}
			return entry.mIPs;
		}
	}
}
