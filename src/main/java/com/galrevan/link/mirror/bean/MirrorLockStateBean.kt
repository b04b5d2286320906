/*
 * Parcelable bean carrying a mirror state string under request ID "mirrorState".
 */
package com.galrevan.link.mirror.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class MirrorLockStateBean(
    var mirrorState: String,
    val requestID: String = "mirrorState",
) : Parcelable
