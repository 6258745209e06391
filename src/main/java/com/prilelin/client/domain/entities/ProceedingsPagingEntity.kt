/*
 * One page of feed proceedings plus an optional next-page pointer; getSupportedProceedings keeps
 * only entries whose isSupportedType is true.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class ProceedingsPagingEntity(
        @SerializedName("proceedings") val proceedings: List<ProceedingEntity>,
        @SerializedName("next_page") val nextPage: NextPageEntity?) {

    fun getSupportedProceedings() = proceedings.filter(ProceedingEntity::isSupportedType)
}
