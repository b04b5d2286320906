/*
 * Parcelable bean with defaults for every field, so it can be built without arguments.
 */
package com.galrevan.link.mirror.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class MirrorActivateBean(
    var result: Int = 0,
    var requestID: String? = "activate",
    var tuid: String? = "", //临时用户ID
): Parcelable
