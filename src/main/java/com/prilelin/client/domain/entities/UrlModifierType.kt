/*
 * Labels a URL as work, other, personal or blog; Gson reads the lowercase keys, and toString
 * writes the same keys back.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

enum class UrlModifierType {
    @SerializedName("work") Work,
    @SerializedName("other") Other,
    @SerializedName("personal") Personal,
    @SerializedName("blog") Blog;

    override fun toString(): String = when (this) {
        Work -> "work"
        Other -> "other"
        Personal -> "personal"
        Blog -> "blog"
    }
}
