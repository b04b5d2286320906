/*
 * Parcelable play status holding a mutable state code, error text and request ID.
 */
package com.galrevan.link.mirror.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class MirrorPlayBean(
    var requestID: String? = "play",
    var error: String? = "",
    var state: Int

)  : Parcelable
