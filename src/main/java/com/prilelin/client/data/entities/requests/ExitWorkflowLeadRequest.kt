/*
 * Gson request body with three optional text fields, each defaulting to null, so callers set only
 * the values they have.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

data class ExitWorkflowLeadRequest(
        @SerializedName("actual_exit_date")
        val actualExitDate: String? = null,
        @SerializedName("notes")
        val notes: String? = null,
        @SerializedName("lost_reason")
        val lostReason: String? = null,
)
