package com.galrevan.link.http

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

/**
 * The client of every request the library makes; a host may replace it (proxy, interceptors).
 */
@Volatile
var okHttpClient: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(15, TimeUnit.SECONDS)
    .build()

private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

/**
 * Builds the request with [block], runs it off the main thread and gives the response body.
 */
suspend fun OkHttpClient.newCallResponseBody(block: Request.Builder.() -> Unit): ResponseBody =
    withContext(Dispatchers.IO) {
        val request = Request.Builder().apply(block).build()
        newCall(request).execute().body ?: throw IllegalStateException("no body: ${request.url}")
    }

fun Request.Builder.postJson(json: String): Request.Builder = post(json.toRequestBody(JSON_TYPE))

fun ResponseBody.text(encode: String = "utf-8"): String = use {
    String(it.bytes(), Charset.forName(encode))
}
