package com.prilelin.client.domain.entities

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

@Parcelize
data class NewDealRelatedContactEntity(
    @SerializedName("contact") val contact: RelatedContactEntity? = null,
    @SerializedName("contact_info") val contactInfo: String? = null,
    @SerializedName("note") val note: String? = null
) : Parcelable {

    // Falls back to a contact built from the raw contact info when no contact is attached.
    val relatedContact: RelatedContactEntity
        get() = contact ?: RelatedContactEntity(
            name = contactInfo.orEmpty()
        )

}
