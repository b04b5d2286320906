/*
 * Turns the system's answer to a USB accessory permission request into one of two listener calls.
 * openAccessoryModel receives the accessory when permission was granted and an accessory is
 * present; every other answer gives openAccessoryError.
 */
package com.galrevan.link.aoa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager

/**
 * Receives the answer to a USB accessory permission request: granted with an accessory opens it.
 */
class OpenAccessoryReceiver(private val listener: OpenAccessoryListener) : BroadcastReceiver() {

    interface OpenAccessoryListener {
        fun openAccessoryModel(usbAccessory: UsbAccessory)

        fun openAccessoryError()
    }

    override fun onReceive(context: Context, intent: Intent) {
        @Suppress("DEPRECATION")
        val accessory = intent.getParcelableExtra<UsbAccessory>(UsbManager.EXTRA_ACCESSORY)
        // A missing accessory counts as failure even when permission was granted, and a missing
        // grant extra defaults to false.
        if (accessory != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            listener.openAccessoryModel(accessory)
        } else {
            listener.openAccessoryError()
        }
    }
}
