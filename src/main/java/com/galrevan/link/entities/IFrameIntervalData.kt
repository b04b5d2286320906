/*
 * Pairs a name with a duration that defaults to 5 when omitted.
 */
package com.galrevan.link.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class IFrameIntervalData(
    val name: String,
    val dur: Int = 5,
) : Parcelable
