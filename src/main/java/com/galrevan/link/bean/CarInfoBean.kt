/*
 * Parcelable head-unit description whose two helpers cut fixed pieces out of the CarVersion
 * string.
 */
package com.galrevan.link.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class CarInfoBean(val AppID: String, var CarVersion: String, val HeadUnitUuid: String, val ProductID: String) : Parcelable {

    fun getVehicleCode():String{
        // Takes the first seven characters; a CarVersion shorter than seven throws.
        return CarVersion.substring(0,7)
    }
    // Everything after the second-to-last "." of CarVersion
    fun getVehicleDate():String{
        // E.g. "A1B2C3D.v.5.7" gives "5.7"; with no dot at all, substring(0, -1) throws.
        return CarVersion.substring(CarVersion.substring(0, CarVersion.lastIndexOf(".")).lastIndexOf(".") + 1

        )
    }
}
