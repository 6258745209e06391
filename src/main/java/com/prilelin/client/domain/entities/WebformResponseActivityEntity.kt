package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

/**
 * Pairs a response with the form it belongs to, and both are required.
 */
data class WebformResponseActivityEntity(
    /**
     *  Data related to the form
     */
    @SerializedName("form") val form: WebformEntity,

    /**
     *  Data related to the form response
     */
    @SerializedName("response") val response: WebformResponseEntity,
)
