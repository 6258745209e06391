/*
 * Gson model of one contacts column, with its JSON keys mapped to field names through
 * @SerializedName.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

/**
 * sortField, jsonPath and valueJsonPath are nullable and may be absent. contactTypes and
 * presentation are declared non-null, but Gson can still leave them null when the key is missing.
 */
data class ContactsColumnFieldEntity(
    @SerializedName("id")
    val id: String,

    @SerializedName("human_readable_name")
    val name: String,

    @SerializedName("is_standard")
    val isStandard: Boolean,

    @SerializedName("read_only")
    val readOnly: Boolean,

    @SerializedName("sortable")
    val sortable: Boolean,

    @SerializedName("sort_field")
    val sortField: String?,

    @SerializedName("json_path")
    val jsonPath: String?,

    @SerializedName("value_json_path")
    val valueJsonPath: String?,

    @SerializedName("available_in_contact_types")
    val contactTypes: List<String>,

    @SerializedName("presentation")
    val presentation: ColumnFieldPresentationEntity
)
