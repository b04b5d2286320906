package com.galrevan.link.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A sub-app the link core is asked to proxy to the car: its name, its local port and socket type.
 */
@Parcelize
data class SubAppPortRequestBean(val serviceName: String, val port: Int, val socketType: Int) : Parcelable
