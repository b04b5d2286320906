/*
 * Carries an optional payload, an error message and a status code.
 */
package com.galrevan.link.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class EyEntity<T : Parcelable>(
    val data: T?,
    val errorMsg: String,
    val statusCode: Int,
) : Parcelable {
    /**
     * Success means the status code is exactly 200; any other code fails.
     */
    val isSuccess
        get() = statusCode == 200

    /**
     * Checks only that data is non-null, independent of the status code.
     */
    val isValid
        get() = data != null
}
