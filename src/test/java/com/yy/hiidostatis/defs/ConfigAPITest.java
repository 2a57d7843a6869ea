package com.yy.hiidostatis.defs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;

/**
 * Tests ConfigAPI against a local HTTP server. hold stores a JSON body under a path and query, and
 * the config getters fetch it; passing true lets a getter use a copy cached in SharedPreferences.
 * Stopping the server partway through shows which calls still need it. tearDown clears the
 * online-config listener and stops the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigAPITest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
    }

    @After
    public void tearDown() {
        ConfigAPI.setOnLineConfigListener(null);
        StubServer.stop();
    }

    @Test
    public void configsComeFromTheServerAndCachedOnesNeedNoServerWhileFresh() throws Exception {
        // The path and query must match exactly what each getter requests, including getSdkVer's
        // version and type values.
        hold("api/getAppConfig?sys=2", "{\"apps\":\"a1\"}");
        hold("api/getSdkListConfig?sys=2", "{\"sdks\":\"s1\"}");
        hold("api/getSdkVer?ver=3.1.3&type=11&sys=2", "{\"ver\":\"v1\"}");
        assertEquals("a1", ConfigAPI.getAppListConfig(context, false).getString("apps"));
        assertEquals("s1", ConfigAPI.getSdkListConfig(context, false).getString("sdks"));
        // Only getSdkVer is called with true here, so only its answer is cached; the block below
        // depends on that.
        assertEquals("v1", ConfigAPI.getSdkVer(context, true).getString("ver"));

        StubServer.stop();
        assertEquals("v1", ConfigAPI.getSdkVer(context, true).getString("ver"));
        // With false the cache is skipped, so with no server the call gives null.
        assertNull(ConfigAPI.getSdkVer(context, false));
        // true does not help here, because the earlier getAppListConfig call used false and left
        // nothing cached.
        assertNull(ConfigAPI.getAppListConfig(context, true));
        assertNull(ConfigAPI.getSdkListConfig(context, false));
    }

    @Test
    public void aStaleCachedConfigIsAskedForAgain() throws Exception {
        hold("api/getAppConfig?sys=2", "{\"apps\":\"old\"}");
        assertEquals("old", ConfigAPI.getAppListConfig(context, true).getString("apps"));
        hold("api/getAppConfig?sys=2", "{\"apps\":\"new\"}");
        // Still "old": the fresh cached copy is used though the server now holds "new".
        assertEquals("old", ConfigAPI.getAppListConfig(context, true).getString("apps"));

        // Setting the cached entry's "#time" to 0 makes it stale, so the next call with true asks
        // the server again and gets "new".
        context.getSharedPreferences("hiido_general_config_cache", Context.MODE_PRIVATE).edit()
                .putString("api/getAppConfig?sys=2#time", "0").commit();
        assertEquals("new", ConfigAPI.getAppListConfig(context, true).getString("apps"));
    }

    @Test
    public void onlineParamsForTheManifestsAppKeyAreStoredAndKeptWhenAnUpdateFails() throws Exception {
        final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        // The listener feeds received, so the test can wait up to 10 s for the update, which
        // arrives on another thread.
        ConfigAPI.setOnLineConfigListener(received::add);
        // The appkey in the query is the one ConfigAPI reads from the manifest; a different one
        // would match nothing held.
        hold("api/getOnlineConfig?appkey=shortvideo-android", "{\"theme\":\"dark\"}");

        ConfigAPI.updateOnlineConfigs(context);
        assertEquals("dark", received.poll(10, TimeUnit.SECONDS).getString("theme"));
        assertEquals("dark", ConfigAPI.getOnlineConfigParams(context, "theme"));
        // A missing key gives an empty string, not null.
        assertEquals("", ConfigAPI.getOnlineConfigParams(context, "absent"));

        StubServer.stop();
        // With the server stopped the update fails, yet the listener still gets the stored params
        // and they stay readable.
        ConfigAPI.updateOnlineConfigs(context);
        assertEquals("dark", received.poll(10, TimeUnit.SECONDS).getString("theme"));
        assertEquals("dark", ConfigAPI.getOnlineConfigParams(context, "theme"));
    }

    /** Makes the stand-in hold a JSON object for a path and its parameters. */
    private static void hold(String pathAndQuery, String json) throws Exception {
        // Posting a body to the path makes the server hold it; a 204 answer confirms it was
        // stored.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://config.example/" + pathAndQuery).openConnection();
        // setDoOutput(true) makes HttpURLConnection send a POST with the body written below.
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(json.getBytes("UTF-8"));
        }
        assertEquals(204, conn.getResponseCode());
    }
}
