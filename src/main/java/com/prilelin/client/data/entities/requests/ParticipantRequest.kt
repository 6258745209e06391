/*
 * Message participant named by name and identifier, with an optional avatar_url. account_type
 * defaults to "email" when not given.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

data class ParticipantRequest(
        val name: String,
        val identifier: String,
        @SerializedName("avatar_url")
        val avatar_url: String? = null,
        @SerializedName("account_type")
        val accountType: String = "email"
)
