/*
 * Looks up the USB and window system services with a checked cast, giving null rather than
 * throwing when a service is missing or of another type.
 */
package com.galrevan.link.ext

import android.content.Context
import android.hardware.usb.UsbManager
import android.view.WindowManager

val Context.usbManager: UsbManager?
    get() = getSystemService(Context.USB_SERVICE) as? UsbManager

fun Context.getWindowManager(): WindowManager? =
    getSystemService(Context.WINDOW_SERVICE) as? WindowManager
