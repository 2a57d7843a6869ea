/*
 * Schedules delayed DNS query retries per host and tracks whether an API fetch for a request id
 * has already been answered. sendRequest fires immediate queries on the shared thread pool, while
 * sendWithSchedule and scheduleGetApiTask queue one-shot ReqTasks in mHost2TaskList, keyed by host
 * and then by server. A one-second timer drains due tasks and dispatches them as SmartDnsRequest
 * queries. A five-minute timer expires entries in mRid2GetApiStatus. Each map is guarded by
 * locking on the map itself, and queued tasks only fire after start has scheduled the timers.
 */
package com.privonix.smartdns;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class SmartDnsRequestCtrl {
	/**
	 * One queued query that is sent once its delay has passed. mNow is the creation time the delay
	 * counts from.
	 */
	public class ReqTask {
		String mHttpSrv;
		String mHost; // 请求的host
		public long mInterval; // 重发间隔（毫秒）
		int mFlag;
		Integer mWaiter;
		int mRid;
		public long mNow;

		public ReqTask(long interval, String host, int flag, Integer waiter,
				String httpSrv, int rid) {
			mInterval = interval;
			mHost = new String(host);
			mHttpSrv = new String(httpSrv);
			mFlag = flag;
			mWaiter = waiter;
			mRid = rid;
			mNow = System.currentTimeMillis();
		}
	}
	
	/**
	 * Per-rid flag whose first getAndSetFinished(true) returns false, so exactly one caller sees
	 * it unfinished. mNow lets onClearTimer expire it.
	 */
	public class GetAPITaskStatus {
		int mRid;
		public long mNow;
		AtomicBoolean mFinished;
		
		public GetAPITaskStatus( int rid ){
			mNow = System.currentTimeMillis();
			mFinished = new AtomicBoolean(false);
		}
		
		public boolean getAndSetFinished( boolean v ){
			return mFinished.getAndSet(v);
		}
	}

	public static final int REQ_FLAG_HTTP = 0x01;
	public static final int REQ_FLAG_API = 0x02;
	public static final String TMTASK_KEY = "timeoutTask";

	SmartDnsImpl mSmart;
	int mtick = 0;
	HashMap<String, HashMap<String, ReqTask>> mHost2TaskList; // 重发队列
	HashMap<Integer, GetAPITaskStatus> mRid2GetApiStatus; //获取API重发状态
	Timer mSendTimer;
	TimerTask m1SecTimerTask;
	Timer mClearTimer;
	TimerTask m5MinTimerTask;

	public SmartDnsRequestCtrl(SmartDnsImpl smart) {
		mSmart = smart;
		mHost2TaskList = new HashMap<String, HashMap<String, ReqTask>>();
		mSendTimer = new Timer();
		m1SecTimerTask = new TimerTask() {
			@Override
			public void run() {
				onSendTimer();
			}
		};
		
		mClearTimer = new Timer();
		m5MinTimerTask = new TimerTask() {
			@Override
			public void run() {
				onClearTimer();
			}
		};
		mRid2GetApiStatus =  new HashMap<Integer, GetAPITaskStatus>();
	}

	public void start() {

		// The timers are scheduled from pool threads. Both fire at once and then repeat every 1 s
		// and every 5 min.
		mSmart.getThreadPool().addTask(new Runnable() {
			public void run() {
				mSendTimer.schedule(m1SecTimerTask, 0, 1000);
			}
		});
		mSmart.getThreadPool().addTask(new Runnable() {
			public void run() {
				mClearTimer.schedule(m5MinTimerTask, 0, 300000L);
			}
		});
	}
	
	public int sendRequest(ArrayList<String> httpSrvList,
			final String host, int rid, final Integer waiter, int request_cap ) {
		// Dispatches queries to at most request_cap servers in list order and returns how many
		// were dispatched. For example, 5 servers with cap 2 return 2, and 1 server with cap 3
		// returns 1.
		if (httpSrvList == null || httpSrvList.size() == 0 || request_cap == 0 ) return 0;
		int nAlreadyDone = 0;
		boolean once = true;
		for( String httpSrv : httpSrvList ){
			++nAlreadyDone;
			
			if( nAlreadyDone > request_cap )
			{
				return nAlreadyDone - 1;
			}
			// once is true only on the first loop pass, so only the first server's query gets true
			// as its second argument.
			final boolean firstServer = once;
			final SmartDnsRequest request = new SmartDnsRequest(
					mSmart, host, httpSrv, rid, this);
			mSmart.getThreadPool().addTask(new Runnable() {
				public void run() {	
					request.queryByHttpDns(waiter, firstServer);
				}
			});
			once = false;
		}
		return nAlreadyDone;
	}
	
	/*
	 * 各个接口请求是否又成功返回，如果是，则调用者没必要再去重发了
	 */ 
	public boolean isSwitchFinished(int rid ){
		// Returns true when no status exists for rid, because it was never scheduled or was
		// already cleared. Otherwise it returns the previous finished value and marks it finished,
		// so only the first call after scheduleGetApiTask returns false.
		synchronized (mRid2GetApiStatus) {
            GetAPITaskStatus status = mRid2GetApiStatus.get(rid);
            boolean ret = true;
            if ( status != null )
            {
                ret = status.getAndSetFinished(true);
            }
			return ret;
        }
	}
	
	/*
	 * 按计划重发队列 -- 各接口请求
	 */
	public void sendWithSchedule(ArrayList<String> httpSrvList,
			String host, int rid, Integer waiter ) {
		// A null or empty list does nothing.
		if (httpSrvList != null && httpSrvList.size() != 0 ) {
			if( host == null ) return;
			synchronized (mHost2TaskList) {
				HashMap<String, ReqTask> http2Tasks = mHost2TaskList.get(host);
				if (http2Tasks == null) {
					http2Tasks = new HashMap<String, ReqTask>();
					mHost2TaskList.put(host, http2Tasks);
				}
				// i counts only newly added servers. The first three new ones wait 1000 ms and
				// later ones wait 1500 ms. A server already queued for this host keeps its
				// existing task and delay.
				int i = 0;
				for( String httpSrv : httpSrvList ){
					long timeout = (i<3)?1000:1500; //接口超时时间
					if( !http2Tasks.containsKey(httpSrv)){
						http2Tasks.put(httpSrv, new ReqTask(timeout, host, REQ_FLAG_HTTP, waiter, httpSrv, rid ));
						++i;
					}
				}
			}
		}
	}

	/*
	 * 按计划重发 - 获取各接口队列
	 */
	public void scheduleGetApiTask( String host, int rid, Integer waiter, long timeoutMs ){
		if( host == null )  return;
		
		synchronized (mRid2GetApiStatus) {
            // Scheduling the same rid again replaces its status, resetting the finished flag to
            // false and restarting its expiry time.
            mRid2GetApiStatus.put( rid, new GetAPITaskStatus(rid));
            Log.i(SDnsCommon.TAG, "sendWithSchedule, put rid"+rid) ;
        }
		
		synchronized (mHost2TaskList) {
			HashMap<String, ReqTask> http2Tasks = mHost2TaskList.get(host);
			if (http2Tasks == null) {
				http2Tasks = new HashMap<String, ReqTask>();
				mHost2TaskList.put(host, http2Tasks);
			}
			
			// The delay is clamped to two values: timeoutMs 1200 gives 1000, and 2000 gives 1500.
			// The fixed TMTASK_KEY means a host holds at most one API task, and a new call
			// replaces the pending one.
			long timeout = ( timeoutMs < 1500L )?1000:1500;
            http2Tasks.put(TMTASK_KEY, new ReqTask( timeout, host, REQ_FLAG_API, waiter, TMTASK_KEY, rid) );
		}
	}
	
	/*
	 * 域名对应的所有调度全部删除
	 */
	public void cancelRequest(String host) {
		if( host == null )  return;
		
		synchronized (mHost2TaskList) {
			// Drops every pending task for the host, including an API task. The rid status in
			// mRid2GetApiStatus stays until onClearTimer expires it.
			mHost2TaskList.remove(host);
		}
	}

	void stop() {
		mSmart.getThreadPool().addTask(new Runnable() {
			public void run() {
				// A cancelled Timer accepts no new tasks, so start cannot schedule these timers
				// again afterwards.
				mSendTimer.cancel();
				mClearTimer.cancel();
			}
		});
	}

	public void onSendTimer() {
		// 获取需要处理的域名
		ArrayList<ReqTask> runTask = new ArrayList<ReqTask>();
		// Due tasks are collected and removed under the map lock, then dispatched after the lock
		// is released. Each task therefore runs once, and dispatch does not block the scheduling
		// calls.
		synchronized (mHost2TaskList) {
			if( mHost2TaskList.size() == 0) return;
			long now = System.currentTimeMillis();
			Set<String> keys = mHost2TaskList.keySet();
			if (keys == null)  return;
			
			// Keys are gathered first and removed after each loop, because removing from a HashMap
			// while iterating its key set throws ConcurrentModificationException.
			ArrayList<String> toRemove = new ArrayList<String>(); // 待移除的请求
			ArrayList<String> toRemoveOut = new ArrayList<String>();
			
			for( String key : keys ){
				HashMap<String, ReqTask> http2Tasks = mHost2TaskList.get(key);
				Set<String> httpKeys = http2Tasks.keySet();
				if (httpKeys != null) {
					for (Iterator<String> it = httpKeys.iterator(); it.hasNext();) {
						String http = it.next();
						ReqTask task = http2Tasks.get(http);
						// A task is due only when strictly more than mInterval ms have passed.
						// With the 1 s tick, a 1000 ms task fires about 1–2 s after it was
						// created.
						if ( (now - task.mNow) > task.mInterval) {
							runTask.add(task);
							toRemove.add(http);
						}
					}
					// 刚刚已经拿到又运行的
					for( String http : toRemove ){
						http2Tasks.remove(http);
					}				
					toRemove.clear();
					// A host left with no tasks is removed so the map holds only hosts with
					// pending work.
					if( http2Tasks.size() == 0 ){
						toRemoveOut.add(key);
					}
				}			
			}
			for( String out: toRemoveOut ){
				mHost2TaskList.remove(out);
			}
		}
		
		for( ReqTask task : runTask ){
			// Dispatch locks on the waiter object that the task shares with its caller.
			synchronized (task.mWaiter) {
				final Integer waiter = task.mWaiter;
				if ((task.mFlag & REQ_FLAG_HTTP) != 0) {
					// bSwitch is true only when both flags are set. Tasks from sendWithSchedule
					// carry REQ_FLAG_HTTP alone and pass false.
					final boolean bSwitch = (task.mFlag & REQ_FLAG_API) != 0; 
					final SmartDnsRequest request = new SmartDnsRequest(
							mSmart, task.mHost, task.mHttpSrv, task.mRid, this);
					mSmart.getThreadPool().addTask(new Runnable() {
						public void run() {
							request.queryByHttpDns(waiter, bSwitch);
						}
					});
				} else if ((task.mFlag & REQ_FLAG_API) != 0 ){
					final SmartDnsRequest request = new SmartDnsRequest(
							mSmart, task.mHost, task.mHttpSrv, task.mRid, this);
					mSmart.getThreadPool().addTask(new Runnable() {
						public void run() {
							// API tasks queued by scheduleGetApiTask query by host name, passing
							// the task's rid.
							request.queryByHostName(waiter, request.getRid());
						}
					});
	            }
			}
		}
	}
	
	/*
	 * 这里只是移除以前的请求是否运行成功的状态，并不会去移除重发调度队列。 
	 */
	private void onClearTimer(){
		synchronized (mRid2GetApiStatus) {
			Set<Integer> keys = mRid2GetApiStatus.keySet();
			if (keys != null) {
				long now = System.currentTimeMillis();
				ArrayList<Integer>  toRemove = new ArrayList<Integer>();
				for( Integer rid : keys ){
					GetAPITaskStatus status = mRid2GetApiStatus.get(rid);
					
					// Statuses older than 300000 ms are removed. Since this runs every 5 min, an
					// entry lasts 5–10 min, and afterwards isSwitchFinished for its rid returns
					// true.
					if( status == null ||
						(now - status.mNow)  > 300000L )
					{ //5分钟
						toRemove.add(rid);
					} 
				}
				for (Integer rid : toRemove) {
					mRid2GetApiStatus.remove(rid);
				}
			}
		}
	}

}
