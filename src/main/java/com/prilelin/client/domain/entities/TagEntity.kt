package com.prilelin.client.domain.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class TagEntity(
    val id: String? = null,
    val tag: String? = null,
    val name: String? = null
) : Parcelable {
    /**
     * A tag known only by its text, such as one the user typed.
     */
    constructor(tagName: String) : this(tag = tagName)

    /**
     * Prefers tag over name; null only when both are null.
     */
    val tagName: String?
        get() = tag ?: name
}
