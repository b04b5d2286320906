/*
 * Parcelable rotation update where only rotation can change and requestID is fixed by default.
 */
package com.galrevan.link.mirror.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class MirrorRotateBean(
    var rotation: Int,
    val requestID: String = "rotation"
) : Parcelable
