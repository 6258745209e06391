/*
 * Holds one social signal as Gson reads it from JSON, with @SerializedName binding each snake_case
 * key to a camelCase property. The type field stays raw text, and SocialSignalType.fromString
 * turns it into an enum, giving Unknown for unmatched values.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class SocialSignalEntity(
        val id: String,
        val date: String,
        val age: String?,
        val type: String,
        val title: String,
        val source: String,
        val what: String?,
        val tstamp: Long,

        @SerializedName("user_id") val userId: String,
        @SerializedName("contact_id") val contactId: String,
        @SerializedName("full_name") val fullName: String,
        @SerializedName("avatar_url") val avatarUrl: String?,
        @SerializedName("social_id") val socialId: String,
        @SerializedName("object_id") val objectId: String,
        @SerializedName("object_url") val objectUrl: String?,
        @SerializedName("screen_name") val screenName: String?
)
