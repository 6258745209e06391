/*
 * Holds one nullable owner ID for a contact, sent under the owner_id key.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName
import com.prilelin.client.common.vendor.gson.SerializeNull

data class UpdateContactOwnerRequest(
    @SerializedName("owner_id")
    @SerializeNull val ownerId: String?
)
