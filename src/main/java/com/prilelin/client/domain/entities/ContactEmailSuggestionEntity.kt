/*
 * Maps one email suggestion from JSON, with "entity_type" stored in type and details holding a
 * nested RelatedContactEntity.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class ContactEmailSuggestionEntity(
        @SerializedName("email")
        val email: String,
        @SerializedName("full_name")
        val fullName: String,
        @SerializedName("entity_type")
        val type: String,
        @SerializedName("details")
        val details: RelatedContactEntity
)
