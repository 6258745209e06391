/*
 * Sends a note and its preview text together with a list of deal ids, using snake_case keys.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

data class ChangeDealReasonRequest(
    @SerializedName("deals_ids")
    val dealsIds: List<String>,
    @SerializedName("note")
    val note: String,
    @SerializedName("note_preview")
    val notePreview: String
)
