/*
 * Collects per-request DNS resolution statistics as JSON records keyed by request id and uploads
 * them in the background. insertRequest opens a record, and setRequestRes and addRequestDetail
 * fill it in. A five-second timer started by start posts each record once it is over 30 seconds
 * old, then drops it. Every method that touches the records is synchronized on the instance.
 */
package com.privonix.smartdns;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseValueOf")
public class SmartDnsStats {
	public final String StatSrv="http://stats.example/dns.jpg";
	
	SmartDnsImpl m_SmartDns;
	SparseArray<JSONObject> mStats;
	Timer mSendTimer;
	TimerTask m5SecTimerTask;

	SmartDnsStats(SmartDnsImpl smartdns) {
		m_SmartDns = smartdns;
		mStats = new SparseArray<JSONObject>();
		mSendTimer = new Timer();
		m5SecTimerTask = new TimerTask() {
			@Override
			public void run() {
				onSendTimer();
			}
		};
	}

	/**
	 * @brief
	 * 
	 * @param rid
	 *            请求id
	 * @param rtmout
	 *            请求超时
	 * @param host
	 *            正在查询的域名
	 * @return void 插入一个请求
	 * */
	public synchronized void insertRequest(int rid, int rtmout, String host) {
		JSONObject json = new JSONObject();
		try {
			json.put("rid", rid);
			json.put("rtmout", rtmout);
			json.put("host", host);
			json.put("platform", "android");
			json.put("version", "1.0.8");
			json.put("beginMs", System.currentTimeMillis());
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// SparseArray.append with a key not above the largest stored key falls back to put, so a
		// repeated rid overwrites the earlier record.
		mStats.append(rid, json);
	}

	public void start() {
		m_SmartDns.getThreadPool().addTask(new Runnable() {
			public void run() {
				mSendTimer.schedule(m5SecTimerTask, 0, 5000);
			}
		});
	}

	public void stop() {
		m_SmartDns.getThreadPool().addTask(new Runnable() {
			public void run() {
				mSendTimer.cancel();
			}
		});
	}

	/**
	 * @brief
	 * 
	 * @param rid
	 *            请求id
	 * @param result
	 *            请求解析的结果
	 * @param resPath
	 *            谁解析的
	 * @param req_cost
	 *            解析花费的时间
	 * @return void 记录请求的解析结果
	 * */
	public synchronized void setRequestRes(int rid, String result,
			String resPath, long req_cost) {
		JSONObject jstats = mStats.get(rid);

		// An unknown or already uploaded rid is ignored.
		if (jstats != null) {

			try {
				jstats.put("result", result);
				jstats.put("resPath", resPath);

				// req_cost is computed from the stored beginMs. For example, a begin of 10000 and
				// a now of 10450 store 450.
				if (jstats.has("beginMs")) {
					jstats.put("req_cost",
							System.currentTimeMillis() - jstats.getLong("beginMs"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}


	/**
	 * @brief
	 * 
	 * @param rid
	 *            请求id
	 * @param req_detail
	 *            请求结果明细
	 * @return void 追加一条请求明细
	 * */
	public synchronized void addRequestDetail(int rid, JSONObject req_detail) {
		JSONObject jstats = mStats.get(rid);
		if (jstats != null) {
			try {
				// The string round trip stores an independent copy, so later edits to req_detail
				// leave the record unchanged. The reqs_detail array is created on the first
				// detail.
				JSONObject copy_detail = new JSONObject(req_detail.toString());
				if(!jstats.has("reqs_detail")) {
					jstats.put("reqs_detail", new JSONArray());
				}
				((JSONArray)jstats.get("reqs_detail")).put(copy_detail);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized void onSendTimer() {
		long now = System.currentTimeMillis();
		HashSet<Integer> toRemove = new HashSet<Integer>();
		// Records are posted while the lock is held, so insert and update calls wait for the
		// uploads. Removal is deferred past the loop because removing would shift the indices used
		// by valueAt and keyAt.
		for (int i = 0; i < mStats.size(); ++i) {
			JSONObject jstats = mStats.valueAt(i);
			int rid = mStats.keyAt(i);

			try {
				long beginTime = jstats.getLong("beginMs");
				// 只上报开始超过30秒的请求
				if (beginTime == 0 || (now - beginTime <= 30000)) {
					continue;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}

			SDnsCommon.httpPost(
					StatSrv, "stats="+jstats.toString());
    		// The record is dropped once the post call returns, so this timer sends it at most
    		// once.
    		toRemove.add(rid);
		}
		
		for ( Integer rid :toRemove){
			mStats.remove(rid);
		}
	}
}
