/*
 * Gson-mapped column presentation: required type string plus optional possible values.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class ColumnFieldPresentationEntity(
    @SerializedName("possible_values")
    val values: FieldValuesEntity? = null,
    @SerializedName("type")
    val type: String
)
