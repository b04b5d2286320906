/*
 * Parcelable startup reply holding a request ID, a state code, optional error text and a Result.
 */
package com.galrevan.link.mirror.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class MirrorStartupRspBean(
    val requestID: String = "startup",
    var state: Int = 0,
    var error: String? = "",
    var result: Result
) : Parcelable
