/*
 * Flattens a social-profile location into one display string. An object is parsed with a plain
 * Gson. Its area is appended as is, then its code and its name each with one leading space, and
 * each part only when it is non-empty. A primitive is used as its string value.
 */
package com.prilelin.client.domain.serialization

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.prilelin.client.domain.entities.SocialProfileLocationEntity
import java.lang.reflect.Type

class SocialProfileLocationDeserializer : JsonDeserializer<String> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): String {
        val str = StringBuilder()

        val gson = GsonBuilder().create()

        if (json?.isJsonObject == true) {
            val entity = gson.fromJson(json.asJsonObject, SocialProfileLocationEntity::class.java)

            entity.area.takeIf { it.isNotEmpty() }?.let {
                str.append(it)
            }

            entity.code.takeIf { it.isNotEmpty() }?.let {
                // With area empty, code "X" and name "Y", the result is " X Y", because only code
                // and name carry a separator.
                str.append(" $it")
            }

            entity.name.takeIf { it.isNotEmpty() }?.let {
                str.append(" $it")
            }
        } else {
            str.append(json?.asString)
        }

        return str.toString()
    }
}
