package com.galrevan.link.utils

import android.content.Context

/**
 * The phone's screen size in pixels, read once when the library starts; the mirror channel reports
 * it to the car.
 */
object SystemUtil {
    @Volatile
    var screenWidth = 0
        private set

    @Volatile
    var screenHeight = 0
        private set

    fun init(context: Context) {
        val metrics = context.resources.displayMetrics
        screenWidth = metrics.widthPixels
        screenHeight = metrics.heightPixels
    }
}
