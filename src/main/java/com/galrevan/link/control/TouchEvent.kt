/*
 * Wraps a MotionEvent in a data class so a touch can be parceled.
 */
package com.galrevan.link.control

import android.os.Parcelable
import android.view.MotionEvent
import kotlinx.android.parcel.Parcelize

@Parcelize
data class TouchEvent(val me: MotionEvent) : Parcelable
