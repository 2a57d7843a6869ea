/*
 * Runs ProtocalImplyTask's upload, download and delete tasks against StubServer, backed by
 * StoreStandIn's in-memory objects, and records every listener call. Each task is an inner class
 * of a ProtocalImplyTask that holds the AppInfo and listener. The test executes it with
 * TaskParams, waits on it, then idles the main looper so callbacks posted there arrive before the
 * asserts. DNS is set up and closed around each test, and the store is emptied after it.
 */
package com.zalsaza.bs2.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalsaza.bs2.AppInfo;
import com.zalsaza.bs2.BS2TaskListener;
import com.zalsaza.bs2.Result;
import com.zalsaza.bs2.ret.CallRet;
import com.zalsaza.bs2.ret.DownloadRet;
import com.zalsaza.bs2.util.Config;
import com.zalsaza.bs2.util.NetUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import stubs.StoreStandIn;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProtocalImplyTaskTest {

    private static final AppInfo APP = new AppInfo(Config.BUCKET, Config.ACCESS_KEY, Config.ACCESS_SECRET);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** What a task told its listener, in order. */
    static class Recorder implements BS2TaskListener {
        /**
         * Listener calls may arrive on threads other than the test's, hence the concurrent list
         * and the volatile field.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile CallRet ret;

        public void onBeginOfTask() { events.add("begin"); }
        public void onEndOfTask() { events.add("end"); }
        public void onProgress(int percent) { events.add(percent + "%"); }
        public void onResult(CallRet r) { events.add("result"); ret = r; }
        public void OnError(Result r) { events.add("error " + r.getDescription()); }
    }

    @BeforeClass
    public static void startServers() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServer.stop();
    }

    @Before
    public void initDns() {
        NetUtils.initDns();
    }

    @After
    public void tearDown() {
        NetUtils.closeDns();
        // Cleared so objects from one test are not seen by the next.
        StoreStandIn.OBJECTS.clear();
    }

    private static void run(GenericTask task, TaskParams params) throws Exception {
        // Waits up to 10 seconds for the task, then idles the main looper so listener calls posted
        // there have run.
        task.execute(params).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The tests pass 0 and 0 to fetch a whole object; a download with 2 and 5 returns bytes 2
     * through 5 inclusive.
     */
    private static TaskParams params(String fileName, long rangeBegin, long rangeEnd) {
        TaskParams params = new TaskParams();
        params.put("fileName", fileName);
        params.put("rangeBeginPos", rangeBegin);
        params.put("rangeEndPos", rangeEnd);
        return params;
    }

    private static Recorder download(AppInfo app, String fileName, long rangeBegin, long rangeEnd) throws Exception {
        Recorder recorder = new Recorder();
        run(new ProtocalImplyTask(app, recorder).new DownLoadFileTask(), params(fileName, rangeBegin, rangeEnd));
        return recorder;
    }

    private static byte[] data(Recorder recorder) {
        // The cast fails unless the recorded result is a DownloadRet.
        return ((DownloadRet) recorder.ret).getData();
    }

    @Test
    public void uploadStoresTheBytesThatADownloadReturns() throws Exception {
        byte[] clip = "a short clip".getBytes(StandardCharsets.UTF_8);
        File file = tmp.newFile();
        Files.write(file.toPath(), clip);
        // A random name keeps each upload on its own object.
        String name = "video_" + UUID.randomUUID() + ".mp4";
        Recorder recorder = new Recorder();
        TaskParams params = params(name, 0, 0);
        params.put("filePath", file.getPath());

        run(new ProtocalImplyTask(APP, recorder).new UpLoadFileTask(), params);

        // On upload, the result comes before the 100% event.
        assertEquals(Arrays.asList("begin", "0%", "50%", "result", "100%", "end"), recorder.events);
        assertEquals(200, recorder.ret.getStatusCode());
        assertArrayEquals(clip, data(download(APP, name, 0, 0)));
    }

    @Test
    public void downloadGivesTheRangeAndAWrongSecretIsRefused() throws Exception {
        StoreStandIn.OBJECTS.put(Config.BUCKET + "/img_1.jpg", "0123456789".getBytes(StandardCharsets.UTF_8));

        Recorder recorder = download(APP, "img_1.jpg", 2, 5);

        assertEquals(Arrays.asList("begin", "0%", "result", "100%", "end"), recorder.events);
        // Of 0123456789, indexes 2 to 5 give 2345, so the end position is inclusive.
        assertEquals("2345", new String(data(recorder), StandardCharsets.UTF_8));

        recorder = download(new AppInfo(Config.BUCKET, Config.ACCESS_KEY, "wrong"), "img_1.jpg", 2, 5);
        // The same key with another secret is answered 403 and leaves no data.
        assertEquals(403, recorder.ret.getStatusCode());
        assertNull(data(recorder));
    }

    @Test
    public void deletedObjectIsNotFound() throws Exception {
        StoreStandIn.OBJECTS.put(Config.BUCKET + "/img_2.jpg", new byte[] {1, 2, 3});
        Recorder recorder = new Recorder();

        run(new ProtocalImplyTask(APP, recorder).new DeleteFileTask(), params("img_2.jpg", 0, 0));

        // Delete reports no progress events.
        assertEquals(Arrays.asList("begin", "result", "end"), recorder.events);
        assertEquals(200, recorder.ret.getStatusCode());
        // The object is gone, so a later download gets 404.
        assertEquals(404, download(APP, "img_2.jpg", 0, 0).ret.getStatusCode());
    }

    @Test
    public void redirectFetchesTheWholeLocation() throws Exception {
        // Stands for a store host that moves the object: it answers the moved path with the request target.
        StubServer.register("moved.dl.store.example", exchange -> {
            String target = exchange.getRequestURI().toString();
            if (target.equals("/clip.mp4")) {
                // The absolute Location carries another path and a query, so the echo shows
                // whether both were kept.
                exchange.getResponseHeaders().set("Location", "http://moved.dl.store.example/clips/2026/clip.mp4?v=2");
                StubServer.send(exchange, 302, "text/plain", new byte[0]);
            } else {
                StubServer.send(exchange, 200, "text/plain", target.getBytes(StandardCharsets.UTF_8));
            }
        });

        // This download, with bucket moved, is the one whose request the registered host answers,
        // as the echoed body shows.
        Recorder recorder = download(new AppInfo("moved", Config.ACCESS_KEY, Config.ACCESS_SECRET), "clip.mp4", 0, 0);

        assertEquals(Arrays.asList("begin", "0%", "50%", "result", "100%", "end"), recorder.events);
        // The body echoes the path and query of the followed request.
        assertEquals("/clips/2026/clip.mp4?v=2", new String(data(recorder), StandardCharsets.UTF_8));
    }
}
