/*
 * Fetches config text by GET. Through getCache, each answer is kept in a shared-preferences cache
 * keyed by the request's path and query, with its store time kept beside it under the same key
 * plus "#time".
 */
package com.yy.hiidostatis.inner.implementation;

import android.content.Context;

import com.yy.hiidostatis.inner.util.Preference;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Reads configuration from the config server: a GET of its base URL plus a relative path, with the
 * parameters as the query. The answer is the body's text.
 */
public class GeneralConfigTool {

    private static final String BASE_URL = "http://config.example/";
    private static final int TIMEOUT_MILLIS = 10000;

    /** How long a stored answer is used by getCache before the server is asked again. */
    private static final long FRESH_MILLIS = 60 * 60 * 1000L;
    /**
     * E.g. path "a" with parameter x=1 stores its text under "a?x=1" and its store time, as
     * decimal milliseconds, under "a?x=1#time".
     */
    private static final String TIME_SUFFIX = "#time";
    private static final Preference cache = new Preference("hiido_general_config_cache", true);

    /**
     * Asks the server. The exchange is plain whether or not encrypt is asked for; an answer that is
     * not 200, or no answer, throws.
     */
    public static String get(String relUrl, List<NameValuePair> params, Context c, boolean encrypt) throws Exception {
        URL url = new URL(BASE_URL + relUrl + "?" + URLEncodedUtils.format(params, "UTF-8"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                body.write(buf, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The answer stored for this path and these parameters while it is fresh; otherwise asks the
     * server and stores its answer.
     */
    public static String getCache(String relUrl, List<NameValuePair> params, Context c, boolean encrypt) throws Exception {
        String key = relUrl + "?" + URLEncodedUtils.format(params, "UTF-8");
        String time = cache.getPrefString(c, key + TIME_SUFFIX, null);
        // An entry is fresh for 3600000 ms after its stored time; e.g. stored at T, a call at T
        // plus 59 minutes uses the stored text, and one at T plus 61 minutes asks the server.
        if (time != null && System.currentTimeMillis() - Long.parseLong(time) < FRESH_MILLIS) {
            return cache.getPrefString(c, key, null);
        }
        // get throws on failure, so a failed fetch stores nothing and leaves any earlier answer
        // and time as they were.
        String data = get(relUrl, params, c, encrypt);
        // The text is stored before its time, so if the second write never happens, the old or
        // missing time keeps the entry stale and the next call asks again.
        cache.setPrefString(c, key, data);
        cache.setPrefString(c, key + TIME_SUFFIX, String.valueOf(System.currentTimeMillis()));
        return data;
    }
}
