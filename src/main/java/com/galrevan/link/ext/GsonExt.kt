package com.galrevan.link.ext

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * The library's Gson: Int values, boxed or primitive, are read through [IntJsonDeserializer].
 */
val GSON: Gson = GsonBuilder()
    .registerTypeAdapter(Int::class.java, IntJsonDeserializer())
    .registerTypeAdapter(Int::class.javaObjectType, IntJsonDeserializer())
    .create()

fun Any.toJson(): String = GSON.toJson(this)
