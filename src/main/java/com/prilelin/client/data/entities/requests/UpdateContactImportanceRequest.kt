/*
 * Carries contact IDs and one importance flag, serialized by Gson under snake_case keys.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

data class UpdateContactImportanceRequest(
    @SerializedName("contact_ids")
    val contactIds: List<String>,
    @SerializedName("is_important")
    val isImportant: Boolean
)
