/*
 * Keeps mirror settings in a lazily opened MMKV store: two frame-control flags and an I-frame
 * interval configuration. requestIFrameInterval posts the device identity to a config endpoint on
 * a coroutine. A parsed list is stored and applied to Global.iFrameInterval through cacheGlobal. A
 * failed or unparsable response instead reloads the cached list through getIFrameInterval. The
 * interval becomes 5 whenever no entry matches the device brand.
 */
package com.galrevan.link.mirror

import android.os.Build
import com.galrevan.link.constant.Global
import com.galrevan.link.coroutine.Coroutine
import com.galrevan.link.entities.EyEntityArray
import com.galrevan.link.entities.IFrameIntervalData
import com.galrevan.link.ext.GSON
import com.galrevan.link.ext.toJson
import com.galrevan.link.http.newCallResponseBody
import com.galrevan.link.http.okHttpClient
import com.galrevan.link.http.postJson
import com.galrevan.link.http.text
import com.google.gson.reflect.TypeToken
import com.helper.utils.Utils
import com.tencent.mmkv.MMKV
import lie.assist.xlog.XLog
import org.json.JSONObject

private const val KEY = "mirror"
/**
 * MMKV is initialized with the application before the store opens on first access, so any function
 * here can safely be the first caller.
 */
val mmkv: MMKV by lazy {
    MMKV.initialize(Utils.getApp())
    MMKV.mmkvWithID(KEY)
}

const val PRESENTATION_FRAME_CONTROL = "presentation_frame_control"
const val GLOBAL_FRAME_CONTROL = "global_frame_control"
const val I_FRAME_INTERVAL = "i_frame_interval"

fun isPresentationFrameControl() = mmkv.decodeBool(PRESENTATION_FRAME_CONTROL, false)

fun isGlobalFrameControl() = mmkv.decodeBool(GLOBAL_FRAME_CONTROL, false)

fun setPresentationFrameControl(data: Boolean) {
    mmkv.encode(PRESENTATION_FRAME_CONTROL, data)
}

fun setGlobalFrameControl(data: Boolean) {
    mmkv.encode(GLOBAL_FRAME_CONTROL, data)
}

fun requestIFrameInterval() {
    Coroutine.async {
        val result = okHttpClient.newCallResponseBody {
            url("https://api.example/rcg//basic/v4/phone/config")
            val jsonBody =
                JSONObject().put("appId", Global.APP_ID).put("appVersion", Global.eySdkVersionName)
                    .put("deviceId", Global.UDID).put("userId", Global.USER_ID).toString()
            XLog.d("json == $jsonBody")
            postJson(jsonBody)
        }.text("utf-8")
        XLog.d("requestIFrameInterval $result")
        // A malformed or error body without data keeps the cached configuration, as a failed
        // request does.
        runCatching {
            val type = object : TypeToken<EyEntityArray<IFrameIntervalData>>() {}.type
            GSON.fromJson<EyEntityArray<IFrameIntervalData>>(result, type)
        }.getOrNull()?.data?.also { setIFrameIntervalData(it) } ?: getIFrameInterval()
    }.onError {
        XLog.d("requestIFrameInterval onError $it")
        // Fall back to the cached configuration
        getIFrameInterval()
    }
}

fun getIFrameInterval(): Int {
    val data = mmkv.decodeString(I_FRAME_INTERVAL)
    if (data.isNullOrEmpty()) {
        // This early return leaves Global.iFrameInterval unchanged, so it keeps whatever value it
        // already held.
        return 5
    }
    runCatching {
        // The cache holds the list that setIFrameIntervalData stored.
        val type = object : TypeToken<List<IFrameIntervalData>>() {}.type
        GSON.fromJson<List<IFrameIntervalData>>(data, type)
    }.getOrNull().also {
        cacheGlobal(it)
    }
    return Global.iFrameInterval
}

fun setIFrameIntervalData(data: List<IFrameIntervalData>?) {
    cacheGlobal(data)
    // A null list is stored as an empty string, which getIFrameInterval treats as an empty cache.
    mmkv.encode(I_FRAME_INTERVAL, data?.toJson() ?: "")
}

// Uses the interval configured for this device's brand, defaulting to 5
fun cacheGlobal(data: List<IFrameIntervalData>?) {
    // Example: with Build.BRAND "brandA" and entries "BRANDA" (dur 3) and "brandB" (dur 8), the
    // case-insensitive match gives 3. A null list or no match gives 5.
    Global.iFrameInterval =
        data?.firstOrNull { it.name.equals(Build.BRAND, true) }?.dur ?: 5
    XLog.i("iFrameInterval ==  ${Global.iFrameInterval}")
}

fun clearLink() {
    // Removes every key in the mirror store: both flags and the cached interval.
    mmkv.clearAll()
}
