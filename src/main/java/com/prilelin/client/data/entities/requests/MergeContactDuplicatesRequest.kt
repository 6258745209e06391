/*
 * Request body listing the ids of the contacts to merge, sent as contact_ids.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

data class MergeContactDuplicatesRequest(
        @SerializedName("contact_ids")
        val contactIds: List<String>
)
