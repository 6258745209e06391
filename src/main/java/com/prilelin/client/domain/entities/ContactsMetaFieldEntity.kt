/*
 * Describes one contact field as read from JSON with Gson, where the JSON name read_only fills
 * readOnly.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class ContactsMetaFieldEntity(
    val group: String,
    val id: String,
    val label: String,
    val modifier: String,
    val name: String,
    val multiples: Boolean,
    val presentation: ContactsMetaPresentationEntity,
    @SerializedName("read_only")
    val readOnly: Boolean
)
