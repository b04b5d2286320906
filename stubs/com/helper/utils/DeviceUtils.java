/* Stand-in for the helper library's DeviceUtils (outside code, not served): a stable device id. */
package com.helper.utils;

import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    /** The Android id when there is one, else a random id kept in this app's preferences. */
    public static String getUniqueDeviceId() {
        String androidId = Settings.Secure.getString(Utils.getApp().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        SharedPreferences preferences = Utils.getApp().getSharedPreferences("device_id", 0);
        String id = preferences.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("id", id).apply();
        }
        return id;
    }
}
