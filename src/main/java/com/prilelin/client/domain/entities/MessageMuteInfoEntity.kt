/*
 * Wraps the list of mute periods read from the mute_periods JSON key.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class MessageMuteInfoEntity(
    @SerializedName("mute_periods")
    val mutePeriods: List<MessageMutePeriodEntity>,
)
