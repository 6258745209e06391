/*
 * Holds one deal as parsed from JSON by Gson and carries it between Android components as a
 * Parcelable. Gson matches fields by their serialized names, and custom deserializers build the
 * privacy value, tags and related contacts. The parcel stores no field names, so the Parcel
 * constructor must read fields in exactly the order writeToParcel writes them. Nested creator,
 * owner, stage and primary contact are written inline through their own writeToParcel, with no
 * null marker.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.serialization.PrivacyTypeDeserializer
import com.prilelin.client.domain.serialization.RelatedContactsDeserializer
import com.prilelin.client.domain.serialization.TagsDeserializer
import kotlinx.parcelize.parcelableCreator

/**
 * Gson takes the deal id from either the "id" or the "deal_id" key, so both payload shapes fill
 * dealId.
 */
data class DealEntity(
    @SerializedName(
        value = "id",
        alternate = ["deal_id"]
    ) val dealId: String,
    @SerializedName("amount") val amount: String?,
    @SerializedName("created") val created: String,
    @SerializedName("closed") val closed: String?,
    @SerializedName("currency") val currency: String,
    @SerializedName("description") val description: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("subject") val name: String,
    @SerializedName("creator") val creator: ContactEntity,
    @SerializedName("owner") val owner: UserEntity,
    @SerializedName("stage") val stage: DealStageEntity,
    @SerializedName("pipeline_id") val pipelineId: String,
    @SerializedName("primary_contact") val primaryContact: RelatedContactEntity,
    @SerializedName("age_in_days") val ageInDays: Int,
    @SerializedName("days_in_stage") val daysInStage: Int,
    @SerializedName("probability_percents") val probabilityPercents: Int,
    @SerializedName("expected_close") val expectedClose: String?,
    @SerializedName("privacy")
    @JsonAdapter(PrivacyTypeDeserializer::class)
    val privacy: PrivacyType,
    @SerializedName("tags")
    @JsonAdapter(TagsDeserializer::class)
    val tags: List<TagEntity>,
    @SerializedName("related_contacts")
    @JsonAdapter(RelatedContactsDeserializer::class)
    val relatedContacts: List<RelatedContactEntity>
) : Parcelable {
    /**
     * Joins the text of ActivityType.Deal, a pipe and the deal id; for id "42" the result ends in
     * "|42".
     */
    val activityId: String get() = "${ActivityType.Deal}|${dealId}"

    /**
     * True only when privacy is exactly PrivacyType.Private; any other privacy value counts as not
     * private.
     */
    val isPrivate: Boolean
        get() = privacy == PrivacyType.Private

    /**
     * Each `!!` throws NullPointerException if the parcel holds null where a non-null field is
     * expected. Nested objects are rebuilt through their creators at the same position where
     * writeToParcel wrote them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!,
        ContactEntity.CREATOR.createFromParcel(parcel),
        UserEntity.CREATOR.createFromParcel(parcel),
        DealStageEntity.CREATOR.createFromParcel(parcel),
        parcel.readString()!!,
        parcelableCreator<RelatedContactEntity>().createFromParcel(parcel),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        PrivacyType.valueOf(parcel.readString()!!),
        // Lists are stored as a size followed by the bare items
        List(parcel.readInt()) { parcelableCreator<TagEntity>().createFromParcel(parcel) },
        List(parcel.readInt()) { parcelableCreator<RelatedContactEntity>().createFromParcel(parcel) }
    )

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(dealId)
        dest.writeString(amount)
        dest.writeString(created)
        dest.writeString(closed)
        dest.writeString(currency)
        dest.writeString(description)
        dest.writeString(status)
        dest.writeString(name)
        creator.writeToParcel(dest, flags)
        owner.writeToParcel(dest, flags)
        stage.writeToParcel(dest, flags)
        dest.writeString(pipelineId)
        primaryContact.writeToParcel(dest, flags)
        dest.writeInt(ageInDays)
        dest.writeInt(daysInStage)
        dest.writeInt(probabilityPercents)
        dest.writeString(expectedClose)
        // Privacy is stored by its enum name and read back with valueOf, which throws
        // IllegalArgumentException on an unknown name.
        dest.writeString(privacy.name)
        // The count goes first so the constructor knows how many items to read; two tags write 2
        // and then two tag payloads, and an empty list writes only 0.
        dest.writeInt(tags.size)
        tags.forEach { it.writeToParcel(dest, flags) }
        dest.writeInt(relatedContacts.size)
        relatedContacts.forEach { it.writeToParcel(dest, flags) }
    }

    /**
     * Parcel APIs use this creator to rebuild deals; newArray returns an array of nulls for the
     * caller to fill.
     */
    companion object CREATOR : Parcelable.Creator<DealEntity> {
        override fun createFromParcel(parcel: Parcel): DealEntity {
            return DealEntity(parcel)
        }

        override fun newArray(size: Int): Array<DealEntity?> {
            return arrayOfNulls(size)
        }
    }
}
