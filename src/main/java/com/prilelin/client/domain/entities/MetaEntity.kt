/*
 * Paging metadata read by Gson, with a required total and optional page, page count, page size and
 * more-flag.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class MetaEntity(
    @SerializedName("total")
    val total: Int,
    @SerializedName("pages")
    val pages: Int?,
    @SerializedName("page")
    val page: Int?,
    @SerializedName("per_page")
    val perPage: Int?,
    @SerializedName("has_more")
    val hasMore: Boolean?
)
