/*
 * Wraps a cached thread pool that runs each added Runnable on an idle or new thread. stop
 * interrupts running tasks and discards queued ones.
 */
package com.privonix.smartdns;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmartDnsThread {
	private ExecutorService mCachedThreadPool;

	SmartDnsThread() {
		mCachedThreadPool = Executors.newCachedThreadPool();
	}

	public void addTask(Runnable task) {
		mCachedThreadPool.execute(task);
	}

	public void stop() {
		mCachedThreadPool.shutdownNow();
	}

}
