/*
 * Wraps a list of contact identifiers, serialized under the contact_ids key.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

data class RemoveContactReminderRequest(
    @SerializedName("contact_ids")
    val contactIds: List<String>
)
