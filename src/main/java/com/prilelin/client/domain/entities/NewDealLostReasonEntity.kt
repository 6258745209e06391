/*
 * Parcelable lost-reason item with an id and text, read by Gson from its JSON keys.
 */
package com.prilelin.client.domain.entities

import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class NewDealLostReasonEntity(
    @SerializedName("id")
    val id: String,
    @SerializedName("text")
    val text: String
) : Parcelable
