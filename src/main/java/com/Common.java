/*
 * Holds the application context and the cloud host as static state that init fills and the getters
 * read. Both getters return null until init has run. If the manifest has no meta-data, or the
 * lookup throws, the error is only logged and host keeps its earlier value.
 */
package com;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Keeps the application context and the cloud host that the manifest's meta-data names.
 */
public class Common {
    public static final String tag = Common.class.getSimpleName();
    public static final String HOST_KEY = "com.mellemex.cloud.HOST";

    private static Context context;
    private static String host;

    public static void init(Context context) {
        // Keeping the application context lets this static field outlive any activity passed in.
        // It is set before the lookup, so it stays set even when the lookup fails.
        Common.context = context.getApplicationContext();
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data, and the resulting
            // NullPointerException lands in the catch below.
            host = info.metaData.getString(HOST_KEY);
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e));
        }
    }

    public static Context getContext() {
        return context;
    }

    public static String getHost() {
        return host;
    }
}
