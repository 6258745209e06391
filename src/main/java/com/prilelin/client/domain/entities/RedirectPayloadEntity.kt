/*
 * Gson reads a redirect target's entity_type and entity_id into this pair, and either may be null.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class RedirectPayloadEntity(
        @SerializedName("entity_type")
        val type: String?,
        @SerializedName("entity_id")
        val id: String?
)
