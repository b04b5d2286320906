/*
 * Immutable Parcelable startup request holding mode, decodeType, wifimac and nested video
 * parameters.
 */
package com.galrevan.link.mirror.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class MirrorStartupReqBean(
    val requestID: String,
    val mode: Int,
    val decodeType: String,
    val parameters: Parameters,
    val wifimac: String
) : Parcelable{
    @Parcelize
    data class Parameters(
         val videoWidth: Int,
         val videoHeight: Int,
         val bitRate: Int,
         val frameRate: Int
    ) : Parcelable
}
