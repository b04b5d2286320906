/*
 * Handles the accessory-attached intent in a short-lived activity that finishes on every path.
 * When it is the app's only activity, it relaunches the package's launch intent with the same
 * action; otherwise it calls eyLink.initAoa(false) if the initializer state is BINDED.
 */
package com.galrevan.link

import android.app.Activity
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Bundle

import com.helper.utils.ActivityUtils

class USBAccessoryAttachmentActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkUsbAccessoryIntent()
    }

    // If this activity is the only one, relaunch the app's entry activity; otherwise re-init AOA when the link state is BINDED
    private fun checkUsbAccessoryIntent() {
        if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED == intent.action) {
            val topActivity = ActivityUtils.getTopActivity()
            val activityList = ActivityUtils.getActivityList()
            // Being the only open activity means no other screen of the app exists to take the
            // accessory event.
            if (topActivity != null && activityList != null && activityList.size == 1 && topActivity is USBAccessoryAttachmentActivity) {
                packageManager.getLaunchIntentForPackage(packageName)?.run {
                    action = UsbManager.ACTION_USB_ACCESSORY_ATTACHED
                    // Brings an already running launch activity forward instead of stacking a new
                    // copy.
                    addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(this)
                }
            } else {
                if (EyInitializer.eyInitializer.state == EyInitializer.BINDED) {
                    eyLink.initAoa(false)
                }
            }
        }
        finish()
    }
}
