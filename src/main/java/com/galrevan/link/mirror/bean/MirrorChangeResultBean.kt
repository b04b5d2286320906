/*
 * Parcelable change result carrying an integer state, with showScreen defaulting to 2.
 */
package com.galrevan.link.mirror.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class MirrorChangeResultBean(
    var state: Int,
    val showScreen: Int = 2,

    val requestID: String = "changescreenresult",
) : Parcelable
