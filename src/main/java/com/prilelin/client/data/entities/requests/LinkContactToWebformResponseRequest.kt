/*
 * Request body carrying only the id of the contact to link, sent as contact_id.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

data class LinkContactToWebformResponseRequest(
        @SerializedName("contact_id") val contactId: String
)
