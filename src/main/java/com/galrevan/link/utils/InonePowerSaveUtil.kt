/*
 * Tells whether the phone is charging, or full, from the sticky battery broadcast.
 */
package com.galrevan.link.utils

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

object InonePowerSaveUtil {

    /** Charging or full, from the last battery state the system broadcast. */
    fun isCharging(context: Context): Boolean {
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns its last
        // intent without registering anything. A null intent or a missing status gives -1, which
        // counts as not charging.
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
    }
}
