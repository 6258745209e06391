/*
 * Request pairing an id with an isImportant flag, which is sent under the is_important key.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

data class UpdateActivityImportanceRequest(
    val id: String,

    @SerializedName("is_important")
    val isImportant: Boolean
)
