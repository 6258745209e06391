package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

/**
 * The comment's text, sent the same way for tasks, calls and custom activities.
 */
data class CreateCommentRequest(
    @SerializedName("text")
    val text: String
)
