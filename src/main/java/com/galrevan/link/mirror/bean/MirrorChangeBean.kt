/*
 * Parcelable change request whose screen and pager values default to empty strings.
 */
package com.galrevan.link.mirror.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class MirrorChangeBean(
    var showScreen: String = "",
    var showPager: String = "",

    val requestID: String = "changescreen",
) : Parcelable
