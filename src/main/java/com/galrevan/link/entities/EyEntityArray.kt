/*
 * Holds an optional list payload with an error message and status code.
 */
package com.galrevan.link.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class EyEntityArray<T : Parcelable>(
    val data: List<T>?,
    val errorMsg: String,
    val statusCode: Int,
) : Parcelable
