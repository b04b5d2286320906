/*
 * Parcelable activation result holding a required status code, an error message and an optional
 * nested Data payload.
 */
package com.galrevan.link.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ActivateBean(var data: Data? = null, var errorMsg: String? = "", var statusCode: Int) : Parcelable{

    @Parcelize
    data class Data(var appId: String? = "", var encrypt: String? = "", var tuid: String? = "") : Parcelable
}
