/*
 * Registers a phone number with a remote account service and keeps the returned user in the shared
 * `user` store. Constructing UserUnit writes the app id and a device id into Global. register
 * answers from the store when the phone number matches, while refresh always posts. Both encrypt
 * the number with AesUtil and post it as JSON inside Coroutine.async. Only a statusCode of 200
 * with non-null data replaces the stored user.
 */
package com.galrevan.link.user

import com.galrevan.link.constant.Global
import com.galrevan.link.coroutine.Coroutine
import com.galrevan.link.http.newCallResponseBody
import com.galrevan.link.http.okHttpClient
import com.galrevan.link.http.postJson
import com.galrevan.link.http.text
import com.helper.utils.DeviceUtils
import com.helper.utils.GsonUtils
import lie.assist.xlog.XLog
import org.json.JSONObject

/**
 * The default appId is Global.APP_ID itself, so a no-argument construction leaves it as it was and
 * only renews UDID.
 */
class UserUnit @JvmOverloads constructor(appId: String = Global.APP_ID) {

    init {
        Global.APP_ID = appId
        Global.UDID = DeviceUtils.getUniqueDeviceId()
    }

    fun register(phoneNum: String, block: (UserBean.Data?) -> Unit) {
        // An empty number returns before any callback, so block is never invoked in that case.
        if (phoneNum.isEmpty()) {
            XLog.i("phoneNum is null or empty")
            return
        }

        // A cached user with the same phone number is reused without a request
        val cached = user
        if (cached != null && phoneNum == cached.phoneNum) {
            Global.user = cached
            Global.USER_ID = cached.userId
            block(cached)
            return
        }

        Coroutine.async {
            val response = okHttpClient.newCallResponseBody {
                url("https://api.vendor.example/rcg/account/user/phone/register")
                val json =
                    JSONObject().put("phoneNum", AesUtil.encode(phoneNum)).toString()
                XLog.i("json == $json")
                postJson(json)
            }

            val json = response.text("utf-8")
            XLog.i("register $json")

            GsonUtils.fromJson(json, UserBean::class.java)?.run {
                if (this.statusCode == 200) {
                    this.data?.run {
                        user = this@run
                    }
                }
            }

        }.onError {
            XLog.i("register onError $it")

        }.onFinally {
            // Runs after success or error, so a failed request hands back the previously stored
            // user, or null if none was stored.
            block(user)
        }
    }

    fun refresh(phoneNum: String, block: (UserBean.Data?) -> Unit) {
        if (phoneNum.isEmpty()) {
            XLog.i("phoneNum is null or empty")
            return
        }

        // Unlike register, this skips the cache check and always sends the request, even when the
        // stored phone number matches.
        Coroutine.async {
            val response = okHttpClient.newCallResponseBody {
                url("https://api.vendor.example/rcg/account/user/phone/register")
                val json =
                    JSONObject().put("phoneNum", AesUtil.encode(phoneNum)).toString()
                XLog.i("json == $json")
                postJson(json)
            }

            val json = response.text("utf-8")
            XLog.i("register $json")

            GsonUtils.fromJson(json, UserBean::class.java)?.run {
                if (this.statusCode == 200) {
                    this.data?.run {
                        user = this@run
                    }
                }
            }

        }.onError {
            XLog.i("register onError $it")

        }.onFinally {
            block(user)
        }
    }

}

/**
 * The cached user, read from and written to the store of UserCache.kt.
 */
var user: UserBean.Data?
    get() = getUser()
    set(value) = setUser(value)
