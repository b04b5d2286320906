/* Stand-in for the helper library's Utils (outside code, not served): the running Application. */
package com.helper.utils;

import android.app.ActivityThread;
import android.app.Application;

public final class Utils {
    private Utils() {
    }

    public static Application getApp() {
        return ActivityThread.currentApplication();
    }
}
