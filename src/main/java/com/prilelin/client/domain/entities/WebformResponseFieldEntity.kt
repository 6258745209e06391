/*
 * Pairs one webform field with its answer, read from either the "value" or "typed_value" key
 * through WebformResponseDeserializer. The three getters let callers pick contact details out of a
 * list of response fields: each returns the value only when the field's name matches, and
 * otherwise null.
 */
package com.prilelin.client.domain.entities

import android.os.Parcelable
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.serialization.WebformResponseDeserializer
import kotlinx.parcelize.Parcelize

@Parcelize
data class WebformResponseFieldEntity(
    @SerializedName("field") val field: WebformFieldEntity,
    @SerializedName("value", alternate = ["typed_value"])
    @JsonAdapter(WebformResponseDeserializer::class)
    val value: String? = null
) : Parcelable {

    fun getEmailValue(): String? {
        // The match is exact and case-sensitive.
        return if (field.fieldDefinition.fieldName == "email") {
            value
        } else {
            null
        }
    }

    fun getFirstNameValue(): String? {
        return if (field.fieldDefinition.fieldName == "first_name") {
            value
        } else {
            null
        }
    }

    fun getLastNameValue(): String? {
        return if (field.fieldDefinition.fieldName == "last_name") {
            value
        } else {
            null
        }
    }
}
