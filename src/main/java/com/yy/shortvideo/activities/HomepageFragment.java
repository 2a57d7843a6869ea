/*
 * Shows a grid of recommended videos fetched page by page from the web server, refreshed in full
 * on resume or pull-down and extended by one page on pull-up. A refresh worker and a load-more
 * worker never run together: starting one stops and joins the other. Each worker fetches a page by
 * posting the HTTP request to the main thread and then blocking on mAsyncLock until the response
 * callback, or a stop, wakes it. Results go back through mHandler, which merges them into the list
 * the adapter shows, so the list and the views change only on that handler's thread.
 */
package com.yy.shortvideo.activities;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.yy.shortvideo.R;
import com.yy.shortvideo.adapters.HomepageAdapter;
import com.yy.shortvideo.entity.VideoInfo;
import com.yy.shortvideo.mediacodec.videoencoder.VideoEncodeHelper;
import com.yy.shortvideo.utils.AppInfoUtil;
import com.yy.shortvideo.utils.Log;
import com.yy.shortvideo.utils.NetworkUtils;
import com.yy.shortvideo.utils.OnSingleClickListener;
import com.yy.shortvideo.view.MyGridView;
import com.yy.shortvideo.view.MyListViewFooter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MyGridView calls onRefresh and onLoadMore through this listener, which onCreateView registers.
 */
public class HomepageFragment extends Fragment implements MyGridView.IMygridViewListener {

    public HomepageFragment(){
    }

    private final static String TAG = "HomepageFragment";
    /**
     * Built in onCreateView; String.format fills %s with the page number, so page 2 gives a path
     * ending in /list/2/10 before the query.
     */
    private String RECOMMEND_URL;
    private final String RECOMMEND_URL_SUFFIX = "/video/recommend/list/%s/10?appId=&sign=&data=";

    private MyGridView mGridView;
    private LinearLayout mHeadLL,mFootLL;
    private Context mContext;

    /**
     * Null while no worker runs; a non-null field also marks that worker as live for isStopped.
     */
    private Thread mLoadmoreThread;
    private Thread mRefreshAllThread;
    /**
     * Raised only while a stop method runs; workers and waitForAsynHttpResult check it to give up
     * early.
     */
    private boolean mExitThread;
    /**
     * A refresh fetches pages 0 to mTotalPage-1, and a load-more fetches page mTotalPage.
     */
    private int mTotalPage;// number of pages loaded
    private HomepageAdapter adapter;

    /**
     * The adapter holds this same list, so changes show after notifyDataSetChanged; it is changed
     * only from mHandler and onDestroy.
     */
    private List<VideoInfo> infos = new ArrayList<VideoInfo>();

    private Object mPageLock = new Object();

    /**
     * Video URLs already in infos, used to drop repeats when pages are merged.
     */
    private HashSet<String> mUrlSet = new HashSet<String>();

    private static final int MSG_GETVIDEOINFOS_FINISHED = 0;
    private static final int MSG_NO_MORE_DATA = 1;
    private static final int MSG_REFRESHALL_FINISHED = 3;
    private static final int MSG_FAILED_HTTPGET = 4;
    
    /**
     * Set by GetOneMorePage and cleared by mHandler, which scrolls to the end once the new page is
     * shown.
     */
    private boolean mIsScrollToEnd = false;

    private Object mAsyncLock = new Object();
    /**
     * True from the moment a request is about to be posted until its callback or a stop clears it;
     * waitForAsynHttpResult waits while it is true.
     */
    private boolean mIsLock = false;
    /**
     * Set true before each request and cleared only by a 200 answer; workers read it after their
     * wait.
     */
    private boolean mHttpGetFailed ;
    /**
     * Written by the response callback on the main thread and read by the worker after it is
     * woken.
     */
    private String mHttpResponseData;

    private AsyncHttpClient mAyncHttpClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.homepage, null);
        mContext = getActivity();
        RECOMMEND_URL = AppInfoUtil.getWebServerUrl(mContext) + RECOMMEND_URL_SUFFIX;
        layout.findViewById(R.id.head_gif).setOnClickListener(buttonHandler);
        mGridView = (MyGridView)layout.findViewById(R.id.gridView);
        mGridView.setMyListViewListener(this);
        mGridView.setPullUpLoadEnable(true);
        mGridView.setPullDownRefreshEnable(true);
        mHeadLL = (LinearLayout)layout.findViewById(R.id.head);
        mFootLL = (LinearLayout)layout.findViewById(R.id.foot);
        // The grid's header and footer views are moved into containers outside the grid.
        mHeadLL.addView(mGridView.getHeadView());
        mFootLL.addView(mGridView.getFootView());
        mGridView.setFootLayout(mFootLL);
        // Cleared here so workers started from this view are not stopped at once.
        mExitThread = false;
        init();

        return layout;
    }

    /**
     * Time of the first tap in the current counting window, and the number of taps counted in it.
     */
    private long lastTime = -1;
    private int clickTimes;

    // five clicks on the header within 3 seconds toggle the video encoder
    View.OnClickListener buttonHandler = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.head_gif) {
                long now = System.currentTimeMillis();
                if(lastTime <= 0){
                    lastTime = now;
                }
                // Taps at 0, 500, 1000, 1500 and 2000 ms reach five and toggle. A tap 3000 ms or
                // more after lastTime opens a new window with count 0, so that tap itself is not
                // counted.
                if(now- lastTime<3000){
                    clickTimes++;
                    if(clickTimes>=5){
                        clickTimes = 0;
                        lastTime = now;
                        // Any encoder other than MediaCodec is switched to MediaCodec.
                        if(VideoEncodeHelper.getInstance().getCurrentEncoder()== VideoEncodeHelper.EEncoderChoose.EEncoderMediaCodec){
                            VideoEncodeHelper.getInstance().setEncoderType(VideoEncodeHelper.EEncoderChoose.EEncoderFFMpeg);
                            Toast.makeText(getActivity(),"Set to ffmpeg encoder", Toast.LENGTH_SHORT).show();
                        }else{
                            VideoEncodeHelper.getInstance().setEncoderType(VideoEncodeHelper.EEncoderChoose.EEncoderMediaCodec);
                            Toast.makeText(getActivity(),"Set to mediacode encoder",Toast.LENGTH_SHORT).show();
                        }
                    }
                }else{
                    lastTime = now;
                    clickTimes = 0;
                }
            }
        }
    };

    private void init(){

        adapter  =new HomepageAdapter(getActivity(),infos,mGridView);
        mGridView.setAdapter(adapter);
        mGridView.setFooterViewState(MyListViewFooter.STATE_NORMAL);
        ((MyListViewFooter)mGridView.getFootView()).hide();
        mTotalPage = 1; //start from 1
    }

    /**
     * Shows the network overlay and returns false when no network is available, so callers start
     * no worker.
     */
    private boolean checkNetWork(){
        boolean isAvail = true;
        if(!NetworkUtils.isNetworkAvailable(mContext)) {
            showNetWorkErrorWindow();
            isAvail=false;
        }
        return isAvail;
    }
    private void RefreshAllData(){

        // Only one refresh runs at a time; a pull during a refresh does nothing. The load-more
        // worker is stopped and joined first, on the calling thread.
        if(checkNetWork() && mRefreshAllThread == null){
            stopLoadMoreThread();
            mRefreshAllThread = new Thread(new Runnable() {
                @Override
                public void run() {
                List<VideoInfo> allInfos = new ArrayList<VideoInfo>();
                int currentPage = 0 ;
                    // With mTotalPage 3 the loop fetches pages 0, 1 and 2 and stops early on a
                    // failure or a stop.
                    while(true){
                        List<VideoInfo> videoInfos = getVideoInfosFromWeb(currentPage);
                        // An answer with no body counts as a failed request.
                        mHttpGetFailed |= videoInfos == null;
                        if(mExitThread || mHttpGetFailed){
                            break ;
                        }
                        if(videoInfos!=null){
                            allInfos.addAll(videoInfos);
                            currentPage++;
                        }
                        Log.v(TAG, "current page:" + (currentPage-1));
                        if(mExitThread || currentPage>= mTotalPage){
                            break ;
                        }
                    }
                    // A stopped worker posts nothing and leaves clearing mRefreshAllThread to the
                    // stop method.
                    if (!mExitThread){
                        if(mHttpGetFailed){
                            Message message = new Message();
                            message.what = MSG_FAILED_HTTPGET;
                            mHandler.sendMessage(message);
                        }else{
                            Message message = new Message();
                            // The collected pages replace the whole grid when
                            // MSG_REFRESHALL_FINISHED is handled.
                            message.obj = allInfos;
                            message.what = MSG_REFRESHALL_FINISHED;
                            mHandler.sendMessage(message);
                        }
                        mRefreshAllThread = null ;
                    }

                }
            });
            mRefreshAllThread.start();
        }
    }
    
    /**
     * Fetches page mTotalPage and raises mTotalPage only when that page has items. With mTotalPage
     * = 1 after init and page 0 loaded by the refresh in onResume, the first load-more fetches
     * page 1 and sets mTotalPage to 2. A failed request is reported as such, an empty page as no
     * more data.
     */
    private void GetOneMorePage(){
        if(checkNetWork()){
            // Set even when a load-more is already running; in that case no second worker starts.
            mIsScrollToEnd = true ;
            if(mLoadmoreThread == null){
                stopRefreshAllThread();
                mLoadmoreThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<VideoInfo> videoInfos = getVideoInfosFromWeb(mTotalPage);
                        // A stopped worker got no answer of its own; the stop clears mLoadmoreThread.
                        if (mExitThread) {
                            return;
                        }
                        // A 200 answer whose list is empty, or whose first item fails to parse,
                        // gives an empty list with mHttpGetFailed false, so it is reported as no
                        // more data.
                        if (videoInfos != null && !videoInfos.isEmpty()) {
                            synchronized (mPageLock) {
                                mTotalPage++;
                            }
                            Message message = new Message();
                            message.obj = videoInfos;
                            message.what = MSG_GETVIDEOINFOS_FINISHED;
                            mHandler.sendMessage(message);
                        } else {
                            Message message = new Message();
                            message.obj = videoInfos;
                            message.what = mHttpGetFailed ? MSG_FAILED_HTTPGET : MSG_NO_MORE_DATA;
                            mHandler.sendMessage(message);
                        }
                        // Clearing the field lets the next pull-up start a worker.
                        mLoadmoreThread = null ;
                    }
                });
                mLoadmoreThread.start();
            }
        }
    }

    /**
     * Emptying mUrlSet with infos lets the same URLs be added again on the next merge.
     */
    private void clearData(){

        mUrlSet.clear();
        infos.clear();

    }

    private void updateVideoInfos(List<VideoInfo> videoInfos) {

        // The first item with a URL wins and order is kept: with A already shown, an incoming A, B
        // appends only B.
        for(VideoInfo info : videoInfos){
            String url = info.getVideoUrl();
            if( ! mUrlSet.contains(url)){
                mUrlSet.add(url);
                infos.add(info);
            }
        }
        // As in onResume: the cells rebound to the new list load their own covers.
        adapter.forceRedraw();
        adapter.notifyDataSetChanged();
        // Ends any pull-down or pull-up animation, whichever started the fetch.
        mGridView.stopRefresh();
        mGridView.stopLoadMore();
    }

    /**
     * Runs on a worker thread and blocks it until the answer arrives or the worker is stopped;
     * returns null when no body was received.
     */
    private List<VideoInfo> getVideoInfosFromWeb(int page) {
        final String url = String.format(RECOMMEND_URL, page);
        mHttpGetFailed = true ;
        // Raised before posting, so a wake-up that comes before the wait is not lost.
        mIsLock = true ;
        // The worker's identity lets the callbacks tell whether it has since been stopped.
        final Thread worker = Thread.currentThread();
        // The request is started on the main thread through mHandler, and its callbacks come back
        // there too.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A stopped worker's request is not sent, nor its late answer taken: either would
                // wake the next worker with the wrong page.
                if (isStopped(worker)) return;
                mAyncHttpClient = new AsyncHttpClient();
                // Requests time out after 20000 ms, that is 20 seconds.
                mAyncHttpClient.setTimeout(20000);
                mAyncHttpClient.get(url, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        if (isStopped(worker)) return;
                        // A success status other than 200 leaves the request marked failed.
                        if (statusCode == 200) {
                            mHttpGetFailed = false ;
                            try {
                                mHttpResponseData = new String(response, "UTF-8");
                            } catch (Exception e) {
                                Log.e(TAG, "failed to covert response to string:", e);
                            }
                        }
                        wakeUpWaiting();

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseString, Throwable throwable) {
                        if (isStopped(worker)) return;
                        Log.e(TAG, "failed on http get:"+statusCode);
                        // Clearing the body makes str2list return null for this request.
                        mHttpResponseData = null ;
                        mHttpGetFailed = true ;
                        wakeUpWaiting();
                    }
                });

            }
        });
        // Woken by onSuccess, onFailure or a stop; mHttpResponseData is read only after that.
        waitForAsynHttpResult();
        // After a stop the worker parses whatever body is stored; both callers check mExitThread
        // before using the result.
        return str2list(mHttpResponseData);
    }
    // A stop clears the worker's field, so a worker that is neither of them has been stopped.
    private boolean isStopped(Thread worker){
        return worker != mLoadmoreThread && worker != mRefreshAllThread;
    }
    // blocks the calling thread until the http callback wakes it up, or its worker is stopped
    private void waitForAsynHttpResult(){
        synchronized(mAsyncLock){
            try {
                // The loop covers spurious wake-ups; it ends when the callback clears mIsLock or a
                // stop raises mExitThread. An interrupt also ends the wait, with the exception
                // dropped.
                while (mIsLock && !mExitThread) {
                    mAsyncLock.wait();
                }
            } catch (Exception e){
            }
        }
    }
    /**
     * Wakes only if a request flagged itself, and clears the flag so a second wake-up does nothing.
     */
    private void wakeUpWaiting(){
        synchronized(mAsyncLock) {
            if (mIsLock) {
                mIsLock = false;
                // Wakes every thread waiting on mAsyncLock.
                mAsyncLock.notifyAll();
            }
        }
    }

    /**
     * Returns null for a null or empty body, otherwise a list. If any item lacks a field or the
     * JSON is malformed, parsing stops and the items read so far are kept: with three items and
     * the second missing "title", only the first is returned.
     */
    private List<VideoInfo> str2list(String data) {

        List<VideoInfo> retList = null ;
        if(data != null && !data.equals("")){
            retList = new ArrayList<VideoInfo>();
            try {

                JSONObject jsonObject = new JSONObject(data);
                if (jsonObject != null) {
                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                    if (jsonArray != null || jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObjectDetail = jsonArray.getJSONObject(i);
                            VideoInfo info = new VideoInfo();
                            info.setWidth(jsonObjectDetail.getInt("width"));
                            info.setHeight(jsonObjectDetail.getInt("height"));
                            info.setVideoUrl(jsonObjectDetail.getString("videoUrl"));
                            info.setDuration(jsonObjectDetail.getInt("videoTimeInMills"));
                            info.setTitle(jsonObjectDetail.getString("title"));
                            info.setUserUploadTitle(jsonObjectDetail.getString("userUploadTitle") );
                            long createTime = jsonObjectDetail.getLong("createTime");
                            // createTime is read as milliseconds since the epoch and shown as
                            // month-day hour:minute in the device's default time zone.
                            SimpleDateFormat sDateFormat = new SimpleDateFormat("MM-dd HH:mm");
                            String pushTime = sDateFormat.format(new Date(createTime));
                            info.setPublishTime(pushTime);
                            info.setFrontPageUrl(jsonObjectDetail.getString("frontPageUrl"));
                            retList.add(info);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "str2list error:" + e.getLocalizedMessage()+"\ndata:"+data);
            }
        }
        return retList  ;
    }

    /**
     * Synchronized on the fragment. cancelAllRequests(false) cancels without interrupting a
     * request already running, and the wake-up releases a waiting worker even if no callback
     * follows.
     */
    private synchronized void cancelHttpGet(){
        if(mAyncHttpClient!=null){
            mAyncHttpClient.cancelAllRequests(false);
            mAyncHttpClient = null ;
        }
        wakeUpWaiting();
    }
    
    /**
     * Must run on the main thread. The order matters: raise mExitThread first, so a worker that has
     * not reached its wait yet does not wait, then cancel and wake the worker and join. mExitThread
     * is lowered again afterwards so later threads are not stopped at once.
     */
    private void stopLoadMoreThread(){
        mExitThread = true ;
        cancelHttpGet();
        if(mLoadmoreThread!=null){
            try {
                Log.e(TAG, "load more thread 0");
                // Blocks the calling thread until the worker returns.
                mLoadmoreThread.join(); 
                Log.e(TAG, "load more thread 1");
            } catch(Exception e){
            }
            mLoadmoreThread = null ;
        }
        mExitThread = false ;
    }
    
    /**
     * Same steps and ordering as stopLoadMoreThread, for the refresh worker.
     */
    private void stopRefreshAllThread(){
        mExitThread = true ;
        cancelHttpGet();
        if(mRefreshAllThread!=null){
            try {
                Log.e(TAG, "refresh thread 0");
                mRefreshAllThread.join();
                Log.e(TAG, "refresh thread 1");
            } catch(Exception e){
            }
            mRefreshAllThread = null ;
        }
        mExitThread = false ;
    }

    /**
     * Bound to the looper of the thread that builds the fragment; workers post their results here.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GETVIDEOINFOS_FINISHED:
                    updateVideoInfos((List<VideoInfo>) msg.obj);
                    if(mIsScrollToEnd){
                        mIsScrollToEnd = false ;
                        // After a load-more the grid scrolls to its last item.
                        mGridView.smoothScrollToPosition(adapter.getCount());
                    }
                    break;
                case MSG_NO_MORE_DATA:
                    Toast.makeText(mContext, R.string.sv_mylistview_footer_hint_nomoredata, Toast.LENGTH_SHORT).show();
                    if(mGridView!=null){
                        mGridView.stopRefresh();
                        mGridView.stopLoadMore();
                    }
                    break;
                case MSG_REFRESHALL_FINISHED:
                    // A full refresh replaces the list instead of appending to it.
                    clearData();
                    updateVideoInfos((List<VideoInfo>) msg.obj);
                    break;
                case MSG_FAILED_HTTPGET:
                    Toast.makeText(mContext, R.string.sv_mylistview_failed_httpget, Toast.LENGTH_SHORT).show();
                    if(mGridView!=null){
                        mGridView.stopRefresh();
                        mGridView.stopLoadMore();
                    }
                    break ;
            }
        }

    };

    @Override
    public void onDestroy() {
        Log.e(TAG,"HomepageFragment destory");
        // Both workers are stopped and joined before the adapter is released and the list emptied.
        stopLoadMoreThread();
        stopRefreshAllThread();
        adapter.release();
        clearData();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each return to the fragment reloads every page loaded so far; with mTotalPage 3 that is
        // pages 0 to 2.
        adapter.forceRedraw();
        RefreshAllData();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRefresh() {
        RefreshAllData();
    }

    @Override
    public void onLoadMore() {
        GetOneMorePage();
    }

    /**
     * Each call adds another overlay over the activity window. A single click removes it, and any
     * pull animation is ended at once.
     */
    public void showNetWorkErrorWindow(){
        final WindowManager windowManager = getActivity().getWindowManager();
        final View topView = LayoutInflater.from(mContext).inflate(R.layout.sv_main_network_disable, null);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // The overlay is drawn at 80 percent opacity.
        lp.alpha = 0.8f;
        windowManager.addView(topView,lp);
        topView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onClicked(View v) {
                windowManager.removeViewImmediate(topView);
            }
        });
        mGridView.stopLoadMore();
        mGridView.stopRefresh();
    }

}
