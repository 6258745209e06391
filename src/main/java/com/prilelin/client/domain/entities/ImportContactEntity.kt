/*
 * Maps the JSON keys "mValue" and "isActive" to an integer value and an active flag.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class ImportContactEntity(
    @SerializedName("mValue")
    val value: Int,
    @SerializedName("isActive")
    val active: Boolean
)
