/*
 * A single worker thread drains a blocking queue of VideoInfo, so uploads never overlap, and a
 * shared path set keeps a video from being queued twice while it waits or uploads. onStartCommand
 * only queues work or adjusts the worker; upload runs the steps in order and stops at the first
 * failure, and setStatus saves and broadcasts every status change. onDestroy interrupts the
 * worker, which ends its loop at the next take().
 */
package com.yy.shortvideo.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;

import com.yy.shortvideo.entity.VideoInfo;
import com.yy.shortvideo.model.ApplicationManager;
import com.yy.shortvideo.model.SQLiteManager;
import com.yy.shortvideo.utils.AppInfoUtil;
import com.yy.shortvideo.utils.Log;
import com.yy.shortvideo.utils.MediaStoreUtil;
import com.zalsaza.bs2.AppInfo;
import com.zalsaza.bs2.BS2TaskListener;
import com.zalsaza.bs2.Result;
import com.zalsaza.bs2.ret.CallRet;
import com.zalsaza.bs2.task.ProtocalImplyTask;
import com.zalsaza.bs2.task.TaskParams;
import com.zalsaza.bs2.util.Config;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Uploads my videos one after another on one worker thread. Started with no extras it resumes the
 * database rows not yet uploaded; "Message" 0 with "videoInfo" queues one video; "Message" 1 with
 * "priority" sets the worker's priority. For each video: status 3, the cover frame at frontPageTime
 * into the temp upload folder, the video and the cover to the object store under their names,
 * the publish to the web server, then status 2 with the http URLs and the publish time (1 on a
 * failure, 4 on an answer that is no JSON), each status told by the broadcast
 * com.yy.shortvideo.uploaddone to this app.
 */
public class MyVideoService extends Service {

    private static final String TAG = "MyVideoService";
    public static final String ACTION_UPLOAD_DONE = "com.yy.shortvideo.uploaddone";
    private static final String PUBLISH_URL_SUFFIX = "/video/publish";

    /**
     * Unbounded, so add() in queue() does not block or fail.
     */
    private final LinkedBlockingQueue<VideoInfo> mQueue = new LinkedBlockingQueue<VideoInfo>();
    /** Local paths queued or uploading, so that a video is queued once. */
    private final Set<String> mPending = new HashSet<String>();
    private Thread mWorker;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWorker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // take() blocks while the queue is empty and throws InterruptedException once
                    // the thread is interrupted, which ends the loop.
                    while (true) {
                        VideoInfo info = mQueue.take();
                        upload(info);
                        // The path leaves the set after every attempt, failed or not, so a failed
                        // video can be queued again.
                        synchronized (mPending) {
                            mPending.remove(info.getVideoLocalPath());
                        }
                    }
                } catch (InterruptedException e) {
                    Log.i(TAG, "upload worker ends");
                }
            }
        }, TAG);
        mWorker.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without Message gives -1, which falls through to resuming from the
        // database.
        int message = intent == null ? -1 : intent.getIntExtra("Message", -1);
        if (message == 0) {
            VideoInfo info = intent.getParcelableExtra("videoInfo");
            if (info != null) {
                queue(info);
            }
        } else if (message == 1) {
            // A missing priority resets the worker to NORM_PRIORITY.
            mWorker.setPriority(intent.getIntExtra("priority", Thread.NORM_PRIORITY));
        } else {
            for (VideoInfo info : SQLiteManager.getInstance().findAll()) {
                // Every row not yet uploaded is queued again, including rows left in the uploading
                // status by an earlier run.
                if (info.getStatus() != VideoInfo.VIDEO_STATUS_UPLOADSUCCESS) {
                    queue(info);
                }
            }
        }
        // Not sticky: if the process is killed the service is not restarted on its own; the next
        // start with no extras resumes the rows.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mWorker.interrupt();
        super.onDestroy();
    }

    private void queue(VideoInfo info) {
        synchronized (mPending) {
            // add() is false for a path already queued or uploading, so starting twice with no
            // extras queues each row once.
            if (mPending.add(info.getVideoLocalPath())) {
                mQueue.add(info);
            }
        }
    }

    private void upload(VideoInfo info) {
        setStatus(info, VideoInfo.VIDEO_STATUS_UPLOADING);
        // The cover file is named after the cover's store name and deleted in the finally,
        // whatever happens.
        File cover = new File(ApplicationManager.getInstance().getTempUploadFolder(), info.getFrontPageUrl());
        try {
            MediaStoreUtil.updateVideoSizeDuration(info);
            // The || chain stops at the first false: no cover frame means nothing is uploaded, and
            // a failed video upload skips the cover upload.
            if (!saveCover(info, cover)
                    || !uploadFile(info.getVideoUrl(), info.getVideoLocalPath())
                    || !uploadFile(info.getFrontPageUrl(), cover.getPath())) {
                setStatus(info, VideoInfo.VIDEO_STATUS_UPLOADERROR);
                return;
            }
            // Here videoUrl and frontPageUrl are still the store names; a JSON answer with code 0
            // replaces them with the server's URLs.
            JSONObject answer = new JSONObject(publish(info));
            if (answer.getInt("code") != 0) {
                setStatus(info, VideoInfo.VIDEO_STATUS_UPLOADERROR);
                return;
            }
            info.setVideoUrl(answer.getString("videoUrl"));
            info.setFrontPageUrl(answer.getString("frontPageUrl"));
            // createTime is read as epoch ms and formatted in the device's default time zone.
            info.setPublishTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(answer.getLong("createTime"))));
            setStatus(info, VideoInfo.VIDEO_STATUS_UPLOADSUCCESS);
        } catch (org.json.JSONException e) {
            Log.e(TAG, "publish answer is no JSON", e);
            setStatus(info, VideoInfo.VIDEO_STATUS_JSONERROR);
        } catch (Exception e) {
            // The flag is restored because catching the exception cleared it; without it take()
            // would keep waiting.
            if (e instanceof InterruptedException) {
                // the service is being destroyed: the worker's take() ends the loop
                Thread.currentThread().interrupt();
            }
            Log.e(TAG, "upload failed: " + info.getVideoLocalPath(), e);
            setStatus(info, VideoInfo.VIDEO_STATUS_UPLOADERROR);
        } finally {
            // Runs on every path out of the try, including the early returns.
            cover.delete();
        }
    }

    /** Stores the status (and the names or URLs the video has now), and tells the app. */
    private void setStatus(VideoInfo info, int status) {
        info.setStatus(status);
        MediaStoreUtil.updateMediaData(this, info);
        Intent intent = new Intent(ACTION_UPLOAD_DONE);
        // setPackage limits delivery to this app's own receivers.
        intent.setPackage(getPackageName());
        intent.putExtra("videoId", info.getVid());
        intent.putExtra("videoStatus", status);
        // Only a success carries the URLs and publish time; other statuses send just the id and
        // status.
        if (status == VideoInfo.VIDEO_STATUS_UPLOADSUCCESS) {
            intent.putExtra("videoUrl", info.getVideoUrl());
            intent.putExtra("videoFrontPageUrl", info.getFrontPageUrl());
            intent.putExtra("publishTime", info.getPublishTime());
        }
        sendBroadcast(intent);
    }

    private boolean saveCover(VideoInfo info, File cover) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame;
        try {
            retriever.setDataSource(info.getVideoLocalPath());
            // The retriever reads the time in microseconds and, with no option given, uses its
            // default frame choice.
            frame = retriever.getFrameAtTime(info.getFrontPageTime());
        } finally {
            // Released in finally so a failing setDataSource still frees the retriever.
            retriever.release();
        }
        if (frame == null) {
            Log.e(TAG, "no cover frame at " + info.getFrontPageTime());
            return false;
        }
        OutputStream out = new FileOutputStream(cover);
        try {
            // JPEG at quality 90; the result is compress()'s own success flag.
            return frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }

    /** Puts the file into the object store as name; true when the store answers 200. */
    private boolean uploadFile(String name, String path) throws Exception {
        // A one-element array lets the anonymous listener hand the HTTP status back; it stays 0 if
        // onResult never runs, which counts as a failure.
        final int[] status = {0};
        TaskParams params = new TaskParams();
        params.put("fileName", name);
        params.put("filePath", path);
        // The call waits on get() for the task's Result before the status check below.
        Result result = new ProtocalImplyTask(new AppInfo(Config.BUCKET, Config.ACCESS_KEY, Config.ACCESS_SECRET),
                new BS2TaskListener() {
                    public void onBeginOfTask() {
                    }

                    public void onEndOfTask() {
                    }

                    public void onProgress(int percent) {
                    }

                    public void onResult(CallRet ret) {
                        status[0] = ret.getStatusCode();
                    }

                    public void OnError(Result result) {
                    }
                }).new UpLoadFileTask().execute(params).get();
        // Both must hold: the task's own error code is OK and the listener saw HTTP 200.
        if (result.getErrorCode() != Result.OK || status[0] != HttpURLConnection.HTTP_OK) {
            Log.e(TAG, "upload of " + name + " failed: " + result + ", status " + status[0]);
            return false;
        }
        return true;
    }

    /** Posts the video's form to the web server and returns its answer. */
    private String publish(VideoInfo info) throws Exception {
        String title = info.getTitle() == null ? "" : info.getTitle();
        // An empty or missing upload title falls back to the title, which is itself empty when
        // null.
        String userUploadTitle = info.getUserUploadTitle() == null || info.getUserUploadTitle().isEmpty()
                ? title : info.getUserUploadTitle();
        String form = "title=" + URLEncoder.encode(title, "UTF-8")
                + "&userUploadTitle=" + URLEncoder.encode(userUploadTitle, "UTF-8")
                + "&videoUrl=" + URLEncoder.encode(info.getVideoUrl(), "UTF-8")
                + "&frontPageUrl=" + URLEncoder.encode(info.getFrontPageUrl(), "UTF-8")
                + "&width=" + info.getWidth() + "&height=" + info.getHeight()
                + "&videoTimeInMills=" + info.getDuration();
        HttpURLConnection connection = (HttpURLConnection) new URL(AppInfoUtil.getWebServerUrl(this)
                + PUBLISH_URL_SUFFIX).openConnection();
        try {
            // 20 s to connect and 20 s per read.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A non-200 answer becomes an IOException, which upload() turns into the
                // upload-error status.
                throw new java.io.IOException("publish answered " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
