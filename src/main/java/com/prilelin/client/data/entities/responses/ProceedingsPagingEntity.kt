/*
 * Models one page of proceedings parsed from JSON by Gson, with an optional next-page pointer and
 * a filter for supported entries.
 */
package com.prilelin.client.data.entities.responses

import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.entities.NextPageEntity
import com.prilelin.client.domain.entities.ProceedingEntity

data class ProceedingsPagingEntity(
    @SerializedName("proceedings")
    val proceedings: List<ProceedingEntity>,
    @SerializedName("next_page")
    val nextPage: NextPageEntity?
) {
    /**
     * Keeps only entries whose isSupportedType is true, preserving order; an empty list stays
     * empty.
     */
    fun getSupportedProceedings(): List<ProceedingEntity> =
        proceedings.filter { it.isSupportedType }
}
