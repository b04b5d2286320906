/*
 * Stand-in for the helper library's PermissionUtils (outside code, not served). It shows no
 * request screen: each request answers from the system's permission state as it is.
 */
package com.helper.utils;

import android.app.AppOpsManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

public final class PermissionUtils {

    public interface SimpleCallback {
        void onGranted();

        void onDenied();
    }

    private final String[] permissions;
    private SimpleCallback callback;

    private PermissionUtils(String... permissions) {
        this.permissions = permissions;
    }

    public static PermissionUtils getInstance(String... permissions) {
        return new PermissionUtils(permissions);
    }

    public static boolean isGranted(String... permissions) {
        for (String permission : permissions) {
            if (Utils.getApp().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean isGrantedStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            AppOpsManager appOps = Utils.getApp().getSystemService(AppOpsManager.class);
            return appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                    Process.myUid(), Utils.getApp().getPackageName()) == AppOpsManager.MODE_ALLOWED;
        }
        return isGranted(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public PermissionUtils callback(SimpleCallback callback) {
        this.callback = callback;
        return this;
    }

    public void request() {
        answer(callback, isGranted(permissions));
    }

    public void requestStorageManager(SimpleCallback callback) {
        answer(callback, isGrantedStorage());
    }

    public boolean isGrantedWriteSettings() {
        return Settings.System.canWrite(Utils.getApp());
    }

    public void requestWriteSettings(SimpleCallback callback) {
        answer(callback, isGrantedWriteSettings());
    }

    private static void answer(SimpleCallback callback, boolean granted) {
        if (callback == null) return;
        if (granted) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }
}
