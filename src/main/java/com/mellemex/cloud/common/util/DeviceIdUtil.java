package com.mellemex.cloud.common.util;

import android.content.Context;
import android.provider.Settings;

public class DeviceIdUtil {

    /**
     * The phone's id, which stands for the reader's device id on NFC reads.
     */
    public static String generateDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
