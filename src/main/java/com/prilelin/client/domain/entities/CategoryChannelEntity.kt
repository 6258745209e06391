/*
 * Gson-mapped pair of a channel id and its boolean status.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class CategoryChannelEntity(

    @SerializedName("status")
    val status: Boolean,
    @SerializedName("channel_id")
    val channelId: String
)
