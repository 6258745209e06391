/*
 * Push setup read with Gson: channels from available_channels, categories from categories.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class PushConfigurationEntity(
        @SerializedName("available_channels") val availableChannels: List<PushChannelEntity>,
        @SerializedName("categories") val categories: List<PushCategoryEntity>)
