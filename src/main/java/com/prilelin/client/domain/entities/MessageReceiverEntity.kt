/*
 * Describes one message recipient for Gson, with name and email required.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName
import com.prilelin.client.common.vendor.gson.SerializeNull

data class MessageReceiverEntity(
        @SerializedName("name") val name: String,
        @SerializedName("email") val email: String,
        @SerializedName("avatar_url") val avatarUrl: String? = null,
        @SerializeNull @SerializedName("contact_id") val contactId: String? = null
)
