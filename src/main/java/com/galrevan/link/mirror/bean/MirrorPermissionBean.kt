/*
 * Parcelable record pairing a mutable state code with request and permission IDs that have default
 * values.
 */
package com.galrevan.link.mirror.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class MirrorPermissionBean(
    var state: Int,
    val requestID: String? = "permission",
    val permissionID: String? = "SCREEN_CAPTURE"
):Parcelable
