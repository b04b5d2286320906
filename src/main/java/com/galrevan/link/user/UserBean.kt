/*
 * Holds a user response as a status code, an error message and optional user data carrying a
 * profile, a car and a list of places, all passable through Android parcels.
 */
package com.galrevan.link.user

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize builds the parcel code from the constructor properties; statusCode has no default, so
 * it must always be given.
 */
@Parcelize
data class UserBean (var data: Data? = null,
                     var errorMsg: String? = "",
                     val statusCode: Int
                     ):Parcelable{
    /**
     * Car and Poi are Parcelize classes too, so Data can hold them; car and pois may be null.
     */
    @Parcelize
    data class Data (var avatar: String?,
                     var emailAddress: String?,
                     var isSubscribeWxpa: Int,
                     var phoneNum: String,
                     var telNum: String?,
                     var token: String,
                     var userId: String,
                     var userName: String,
                     var car:Car?,
                     var pois: List<Poi>?
                    ):Parcelable
    /**
     * All four Car fields are nullable strings.
     */
    @Parcelize
    data class Car(var license: String?,
                   var petrol: String?,
                   var price: String?,
                   var power: String?):Parcelable{
    }
    /**
     * Every Poi field is non-null, with coordinates held as doubles.
     */
    @Parcelize
    data class Poi (var addrOrder:Int,
                    var address:String,
                    var city:String,
                    var district:String,
                    var id:Int,
                    var latitude:Double,
                    var longitude:Double,
                    var name:String,
                    var poiId:String,
                    var poiType:Int,
                    var province:String,
                    var remark:String,
                    var tag:Int
                    ): Parcelable{
        }
}
