/*
 * Fetches configuration JSON through GeneralConfigTool and keeps the online parameter set in a
 * preference store. The app list, SDK list and SDK version lookups each build fixed request
 * parameters and go through getConfig, returning null on an empty reply or on any exception.
 * updateOnlineConfigs runs on the shared thread pool: it fetches the config for the app key,
 * stores the raw text, then marks itself finished and notifies the registered listener.
 * getOnlineConfigParams and the listener read the "onlineParams" object back from that stored
 * text, so they see the last stored reply rather than a live fetch.
 */
package com.yy.hiidostatis.defs;

import android.content.Context;

import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.hiidostatis.api.OnLineConfigListener;
import com.yy.hiidostatis.inner.implementation.GeneralConfigTool;
import com.yy.hiidostatis.inner.util.L;
import com.yy.hiidostatis.inner.util.Preference;
import com.yy.hiidostatis.inner.util.ThreadPool;
import com.yy.hiidostatis.inner.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigAPI {

    private static final String PREF_KEY_ONLINE_CONFIG_DATA = "PREF_KEY_ONLINE_CONFIG_DATA";
    /**
     * This store is shared by the background update and by every reader of online parameters.
     */
    private static Preference preference = new Preference("hiido_online_config_pref", true);

    /**
     * The cache flag chooses GeneralConfigTool.getCache over get, and encrypt is passed through
     * unchanged. Null or empty text becomes null instead of a parse error, but malformed text
     * throws JSONException to the caller.
     */
    private static JSONObject getConfig(final String url, List<NameValuePair> params, Context c, boolean cache, boolean encrypt) throws Exception {
        String data;
        if (cache) {
            data = GeneralConfigTool.getCache(url, params, c, encrypt);
        } else {
            data = GeneralConfigTool.get(url, params, c, encrypt);
        }
        return data == null || data.length() == 0 ? null : new JSONObject(data);
    }

    /**
     * Returns null if the fetch fails or returns nothing, and errors are logged instead of thrown.
     */
    public static JSONObject getAppListConfig(Context c, boolean cache) {
        JSONObject config = null;
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("sys", "2"));
            config = getConfig("api/getAppConfig", params, c, cache, true);
        } catch (Exception e) {
            L.error(ConfigAPI.class, "getAppListConfig error! %s", e);
        }
        return config;
    }

    /**
     * 获取sdk上报地址及其开关配置
     */
    public static JSONObject getSdkListConfig(Context c, boolean cache) {
        JSONObject config = null;
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("sys", "2"));
            // Works like getAppListConfig but calls a different endpoint, and the request is also
            // encrypted.
            config = getConfig("api/getSdkListConfig", params, c, cache, true);
        } catch (Exception e) {
            L.error(ConfigAPI.class, "geSdkListConfig error! %s", e);
        }
        return config;
    }

    /**
     * 获取每个平台对应的版本一些信息
     */
    public static JSONObject getSdkVer(Context c, boolean cache) {
        JSONObject config = null;
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("sys", "2"));
            params.add(new BasicNameValuePair("type", "11"));
            params.add(new BasicNameValuePair("ver", "3.1.3"));
            // Unlike the other two lookups, this one passes encrypt as false.
            config = getConfig("api/getSdkVer", params, c, cache, false);
        } catch (Exception e) {
            L.error(ConfigAPI.class, "getSdkVer error! %s", e);
        }
        return config;
    }

    /**
     * Set false when an update starts and true in the finally block, so it reports completion
     * whether the fetch succeeded or failed. It is volatile so that the pool thread's write is
     * visible to callers of isFinishUpdateConfig.
     */
    private static volatile boolean isFinishUpdateConfig = false;
    public static void updateOnlineConfigs(final Context c) {
        // Resetting the flag before the task is queued means a poll right after this call cannot
        // see a true left over from an earlier run.
        isFinishUpdateConfig = false;
        Runnable run = new Runnable() {

            @Override
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("appkey", HiidoSDK.instance().getAppKey()));
                    // Passes encrypt as true and skips the cached path, so each update asks for
                    // fresh data.
                    String newData = GeneralConfigTool.get("api/getOnlineConfig", params, c, true);
                    L.debug(ConfigAPI.class, "the online config data is %s", newData);
                    // If the fetch throws, this line is skipped and the previously stored text
                    // stays in place.
                    preference.setPrefString(c, PREF_KEY_ONLINE_CONFIG_DATA, newData);
                } catch (Exception e) {
                    L.error(ConfigAPI.class, "updateOnlineConfigs error! %s", e);
                } finally {
                    isFinishUpdateConfig = true;
                    // The listener runs on the pool thread and always gets a non-null object. It
                    // gets an empty JSONObject when nothing is stored, when onlineParams is
                    // missing or is not an object, or when parsing fails.
                    if(onLineConfigListener != null){
                        JSONObject data = null;
                        try {
                            data = getOnlineParamsJSON(c);
                        } catch (JSONException e) {
                            L.error(ConfigAPI.class, "get getOnlineParamsJSON error! %s", e);
                        }
                        if(data == null){
                            data = new JSONObject();
                        }
                        L.debug(ConfigAPI.class, "call onLineConfigListener.onDataReceived(data)");
                        onLineConfigListener.onDataReceived(data);
                    }
                }
            }
        };
        ThreadPool.getPool().execute(run);
    }

    public static boolean isFinishUpdateConfig() {
        return isFinishUpdateConfig;
    }

    /**
     * There is a single listener slot, so setting a new listener replaces the old one, and setting
     * null stops notification.
     */
    private static OnLineConfigListener onLineConfigListener;
    public static void setOnLineConfigListener(OnLineConfigListener onLineConfigListener) {
        ConfigAPI.onLineConfigListener = onLineConfigListener;
    }

    /**
     * Returns "" when the key is absent, when nothing is stored, or when reading fails.
     */
    public static String getOnlineConfigParams(Context context, String key){
        String value = "";
        try {
            JSONObject data = getOnlineParamsJSON(context);
            if(data != null && data.has(key)){
                value = data.getString(key);
            }
        } catch (Exception e) {
            L.error(ConfigAPI.class, "getOnlineConfigParams error! %s", e);
        }
        return value;
    }

    /**
     * Returns null when Util.empty reports the stored text empty or when onlineParams is not a
     * JSON object. A missing key or malformed text throws JSONException. For example, stored
     * {"onlineParams":{"a":"1"}} yields {"a":"1"}.
     */
    private static JSONObject getOnlineParamsJSON(Context c) throws JSONException {
        String strData = preference.getPrefString(c, PREF_KEY_ONLINE_CONFIG_DATA, "");
        if (!Util.empty(strData)) {
            JSONObject stored = new JSONObject(strData);
            if (stored != null) {
                Object data = stored.get("onlineParams");
                if (data instanceof JSONObject) {
                    return stored.getJSONObject("onlineParams");
                }
            }
        }
        return null;
    }
}
