/*
 * Parcelable bean carrying a permission status string, with request ID fixed by default to
 * "accessibility".
 */
package com.galrevan.link.mirror.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class MirrorAccessibilityBean(
    var permissionStatus: String,
    val requestID: String = "accessibility"
) : Parcelable
