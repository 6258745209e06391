/*
 * Gson model of a named group of contact columns, keyed by group_id.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class ContactsColumnGroupEntity(
    @SerializedName("group_id")
    val groupId: String,

    @SerializedName("human_readable_name")
    val name: String,

    @SerializedName("columns")
    val columns: List<ContactsColumnFieldEntity>
)
