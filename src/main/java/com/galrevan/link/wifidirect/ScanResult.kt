/*
 * Parcelable record of a scan result; DirectUnit reads only p2p as the peer's device name.
 */
package com.galrevan.link.wifidirect

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class ScanResult(
    val netname: String,
    val netpsw: String,
    val p2p: String,
    val requestID: String,
    val vehicle: String
) : Parcelable
