/*
 * Gson-mapped comment with author, text, id and timestamps; only created is nullable.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class CommentEntity(
    val author: UserEntity,
    val created: String?,
    val text: String,
    val updated: String,
    @SerializedName("comment_id")
    val commentId: String
)
