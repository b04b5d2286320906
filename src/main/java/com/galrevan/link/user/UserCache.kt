/*
 * Persists the logged-in user as JSON in the MMKV instance with ID "login" and mirrors it into
 * Global.user and Global.USER_ID.
 */
package com.galrevan.link.user

import com.galrevan.link.constant.Global
import com.galrevan.link.ext.GSON
import com.galrevan.link.ext.toJson
import com.helper.utils.Utils
import com.tencent.mmkv.MMKV
import kotlin.LazyThreadSafetyMode

const val USER_CACHE_KEY = "user_cache_key"
/**
 * MMKV is initialized once, on first access, before the instance is opened.
 */
val mmkv by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    MMKV.initialize(Utils.getApp())
    MMKV.mmkvWithID("login")
}

fun getUser(): UserBean.Data? {
    val json = mmkv.decodeString(USER_CACHE_KEY) ?: return null
    // setUser(null) stores an empty string, so an empty value is read back as no user.
    if (json.isNullOrEmpty()) return null
    val data = GSON.fromJson(json, UserBean.Data::class.java)
    cacheGlobal(data)
    return data.apply {
        Global.user = this
        Global.USER_ID = userId
    }
}

fun setUser(data: UserBean.Data?) {
    cacheGlobal(data)
    val json = data?.toJson().orEmpty()
    mmkv.encode(USER_CACHE_KEY, json)
}

fun cacheGlobal(data: UserBean.Data?) {
    data?.let {
        Global.user = it
        Global.USER_ID = it.userId
    }
}

fun clearUser() {
    // Wipes every key in the login instance, not only the user entry.
    mmkv.clearAll()
    Global.user = null
    Global.USER_ID = null
}
