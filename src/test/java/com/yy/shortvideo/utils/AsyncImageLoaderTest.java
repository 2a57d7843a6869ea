/*
 * Loads one cover image three ways through AsyncImageLoader: from the HTTP store, then from the
 * same loader's memory after the object is removed, then through a fresh loader after the first is
 * released. The shown helper drives each load into a new ImageView and waits on the main looper
 * for the drawable.
 */
package com.yy.shortvideo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.zalsaza.bs2.util.Config;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import stubs.StubServer;
import stubs.StoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class AsyncImageLoaderTest {

    private static final String NAME = "img_cover.png";
    private static final String URL = "http://www.sample.example/file/" + NAME;

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Runs even when the test fails, so the stored object and the server don't reach later
        // tests.
        StoreStandIn.OBJECTS.remove(Config.BUCKET + "/" + NAME);
        StubServer.stop();
    }

    private static Bitmap shown(AsyncImageLoader loader) throws InterruptedException {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        loader.loadBitmapInThreadTask(URL, view);
        long deadline = System.currentTimeMillis() + 10000;
        // The drawable is set through the main looper, so it is idled every 20 ms for up to 10
        // seconds.
        while (view.getDrawable() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(view.getDrawable());
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void loadsACoverFromTheWebOnceThenFromMemoryAndFromTheDiskCache() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try (InputStream in = context.getAssets().open("template/style1.png")) {
            byte[] buffer = new byte[1024];
            // Copies the asset's bytes; the loop stops when read returns -1 at the end of the
            // stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                png.write(buffer, 0, n);
            }
        }
        StubServer.start();
        StoreStandIn.OBJECTS.put(Config.BUCKET + "/" + NAME, png.toByteArray());

        AsyncImageLoader loader = new AsyncImageLoader(context);
        Bitmap fromWeb = shown(loader);
        assertEquals(64, fromWeb.getWidth());
        assertSame(fromWeb, loader.getBitmapFromCache(URL));
        // With the object gone, the next load through this loader can only be served from memory,
        // hence assertSame.
        StoreStandIn.OBJECTS.remove(Config.BUCKET + "/" + NAME);

        assertSame(fromWeb, shown(loader));
        loader.release();

        AsyncImageLoader restarted = new AsyncImageLoader(context);
        // The store still lacks the object, so this load must come from a cache that outlived the
        // first loader; only the width is checked, not the instance.
        Bitmap fromDisk = shown(restarted);
        assertEquals(64, fromDisk.getWidth());
        restarted.release();
    }
}
