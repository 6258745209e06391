/*
 * Holds a saved message template with its owner, content and sharing flag, and reports whether its
 * body uses merge tags.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class MessageTemplateEntity(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("created") val created: String,
    @SerializedName("owner") val owner: UserEntity,
    @SerializedName("content") val content: MessageContentEntity,
    @SerializedName("is_shared") val isShared: Boolean
) {
    /**
     * Recomputed on each read. It is true when the body contains any MergeTag string as plain
     * text, so an empty body gives false.
     */
    val containsMergeTag: Boolean
        get() = MergeTag.values().any {
            content.body.contains(it.tag)
        }

    /**
     * Private, so these tag strings are reachable only through containsMergeTag.
     */
    private enum class MergeTag(val tag: String) {
        FirstName("*|FName|*"),
        LastName("*|LName|*"),
        Title("*|Title|*"),
        CompanyName("*|CompanyName|*")
    }
}
