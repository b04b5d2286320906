/*
 * Parcelable startup payload: phone screen width and height, a version code, and mirror settings
 * that have defaults.
 */
package com.galrevan.link.mirror.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Result(
    var phoneWidth: Int,
    var phoneHeight: Int,
    var versionCode: Int,
    val mirrorType: Int = 1,
    val os: String = "Android",
    val protocol: String? = "",
    val mirrorPort: Int = 0,
    val canControl: Int = 1
) : Parcelable
