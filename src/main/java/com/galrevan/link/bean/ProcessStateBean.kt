/*
 * Parcelable record of one link-connection state report: device identity and type, transport,
 * platform, link-core version and a business ID naming the event. Companion constants list known
 * values for the Int fields; the class never checks them.
 */
package com.galrevan.link.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ProcessStateBean(val appInfos: String, val businessId: Int, val connectionId: Int, val connectionType: Int,
                            val deviceDescription: String, val deviceId: Int, val deviceName: String, val deviceType: Int,
                            val linkCoreVersion: Int, val platformType: Int, val platformVersion: Int) : Parcelable {

    companion object {
        /**
         * Known deviceId values.
         */
        const val DEVICE_ID_CAR = 10000// 车机
        const val DEVICE_ID_PHONE_ANDROID = 10001// android手机
        const val DEVICE_ID_PHONE_IOS = 10002// ios手机

        /**
         * Known connectionType values.
         */
        const val CONNECTION_TYPE_USB_AOA = 0x01// AOA连接
        const val CONNECTION_TYPE_USB_IAP = 0x02// IAP连接
        const val CONNECTION_TYPE_USB_MUXD = 0x03// MUXD连接
        const val CONNECTION_TYPE_WIFI_TCP = 0x04// TCP/IP连接

        /**
         * Known platformType values.
         */
        const val PLATFORM_TYPE_LINUX = 0x01// 车机：linux
        const val PLATFORM_TYPE_ANDROID = 0x03// 手机：android

        /**
         * Known businessId values.
         */
        const val BUSINESS_ID_CONNECT_STATE_REQ = 101// 连接请求状态
        const val BUSINESS_ID_CONNECTED_NOTIFY = 102   // 连接通知
        const val BUSINESS_ID_DISCONNECT_NOTIFY = 103// 断开连接通知
    }
}
