/*
 * Holds a single instance whose getAppKey reads the key from the running application's manifest
 * meta-data on every call.
 */
package com.yy.hiidostatis.api;

import android.content.Context;
import android.content.pm.PackageManager;

/** The SDK's single instance; it knows the app key that the app's manifest gives. */
public class HiidoSDK {

    /** Name of the application's manifest meta-data that holds the app key. */
    private static final String META_APP_KEY = "HIIDO_APPKEY";

    private static final HiidoSDK INSTANCE = new HiidoSDK();

    private HiidoSDK() {
    }

    public static HiidoSDK instance() {
        return INSTANCE;
    }

    /**
     * The app key from the manifest's application meta-data HIIDO_APPKEY. The SDK is handed no
     * context, so the running application is asked for through ActivityThread.
     */
    public String getAppKey() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            // Any failure, from the reflection to an application without meta-data, becomes an
            // IllegalStateException. Meta-data without a string under HIIDO_APPKEY gives null
            // instead, as Bundle.getString does.
            return app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(META_APP_KEY);
        } catch (Exception e) {
            throw new IllegalStateException("no app key: " + e, e);
        }
    }
}
