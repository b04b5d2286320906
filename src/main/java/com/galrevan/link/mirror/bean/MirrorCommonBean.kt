/*
 * Parcelable bean carrying only a request ID, which defaults to null.
 */
package com.galrevan.link.mirror.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class MirrorCommonBean(
    val requestID: String? = null,
) : Parcelable
