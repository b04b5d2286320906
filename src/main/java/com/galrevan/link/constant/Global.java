package com.galrevan.link.constant;

import android.util.Log;

import com.galrevan.link.bean.CarInfoBean;
import com.galrevan.link.user.UserBean;

/**
 * Process-wide state of the link. Plain static fields, so callers may both clear them (null) and
 * read them where a value is required.
 */
public class Global {
    public static String APP_ID = "";
    public static String USER_ID;
    public static String UDID;
    public static UserBean.Data user;
    public static CarInfoBean carInfoBean;

    public static volatile boolean isConnect = false;
    public static volatile boolean isUsbConnect = false;
    public static volatile boolean isWifiConnect = false;

    public static boolean isPrintLinkLog = true;
    public static int printLogLevel = Log.VERBOSE;

    public static String eySdkVersionName = "0.0.41";
    /** I-frame interval in seconds for this device's brand; 5 until a config says otherwise. */
    public static volatile int iFrameInterval = 5;
}
