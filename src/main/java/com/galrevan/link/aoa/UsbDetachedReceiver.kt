package com.galrevan.link.aoa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Tells its listener that the USB accessory was detached.
 */
class UsbDetachedReceiver(private val listener: UsbDetachedListener) : BroadcastReceiver() {

    interface UsbDetachedListener {
        fun usbDetached()
    }

    override fun onReceive(context: Context, intent: Intent) {
        listener.usbDetached()
    }
}
