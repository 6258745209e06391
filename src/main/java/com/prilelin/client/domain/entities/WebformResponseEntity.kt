/*
 * Holds one webform response mapped by Gson from the JSON keys in each SerializedName, and is
 * Parcelable for passing between Android components. Assignee, linked contact and its error
 * default to null when absent.
 */
package com.prilelin.client.domain.entities

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class WebformResponseEntity(
    @SerializedName("assignee") val assignee: UserEntity? = null,
    @SerializedName("received_at") val receivedAt: String,
    @SerializedName("response_id") val responseId: String,
    @SerializedName("linked_contact") val linkedContact: RelatedContactEntity? = null,
    @SerializedName("linked_contact_error") val linkedContactError: String? = null,
    @SerializedName("response_values") val responseValues: List<WebformResponseFieldEntity>,
    @SerializedName("status") val status: String
) : Parcelable
