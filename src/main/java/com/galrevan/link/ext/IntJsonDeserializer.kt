/*
 * Gson deserializer for nullable Int: numeric JSON primitives become Int, and anything else, such
 * as strings, booleans, arrays or objects, becomes null.
 */
package com.galrevan.link.ext

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class IntJsonDeserializer : JsonDeserializer<Int?> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Int? {
        return when (json.isJsonPrimitive && json.asJsonPrimitive.isNumber) {
            true -> {
                // toInt truncates fractions, so 3.9 yields 3.
                json.asJsonPrimitive.asNumber.toInt()
            }

            false -> {
                null
            }
        }
    }

}
