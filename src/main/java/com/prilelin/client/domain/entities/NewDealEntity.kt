/*
 * Models a deal that Gson builds from JSON and that Android components pass to each other as a
 * Parcelable. Gson fills the constructor properties by their serialized names, accepts alternate
 * keys for the id and the subject, and reads tags through TagsDeserializer. Derived getters read
 * the stage transitions to tell whether a deal is final, won or lost. Named standard fields are
 * found by mapping a field name to a field id through standardFields and then reading fields.
 * writeToParcel and CREATOR.createFromParcel must handle the same values in the same order, with
 * an int flag before each nullable part and a count before each collection.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.serialization.TagsDeserializer
import kotlinx.parcelize.parcelableCreator

data class NewDealEntity(
    @SerializedName(value = "id", alternate = ["deal_id"])
    val dealId: String,
    @SerializedName("privacy")
    val privacy: PrivacyEntity,
    @SerializedName("created")
    val created: String,
    @SerializedName("currency")
    val currency: String,
    @SerializedName("final_probability")
    val finalProbability: Int?,
    @SerializedName("is_editable")
    val isEditable: Boolean,
    @SerializedName("owner")
    val owner: UserEntity?,
    @SerializedName(value = "subject", alternate = ["name"])
    val subject: String?,
    @SerializedName("fields_values")
    val fields: Map<String, List<FieldEntity>>,
    @SerializedName("files")
    val files: List<FileMetadataEntity>,
    @SerializedName("related_contacts")
    val related: List<NewDealRelatedContactEntity>,
    @SerializedName("related_external_contacts")
    val relatedContactsInfo: List<NewDealRelatedContactEntity>,
    @SerializedName("stage_transitions")
    val stageTransitions: NewDealStageTransitionsEntity,
    @SerializedName("tags")
    @JsonAdapter(TagsDeserializer::class)
    val tags: List<TagEntity>,
    val standardFields: List<NewDealPipelineFieldEntity>? = listOf()
) : Parcelable {

    /**
     * Joins the NewDeal activity type and dealId with a "|" separator, so a dealId of "42" ends in
     * "|42".
     */
    val activityId: String get() = "${ActivityType.NewDeal}|$dealId"

    fun isPrivate() = privacy.privacyType == PrivacyType.Private

    /**
     * Plain list concatenation: internal entries come first, then external ones, and duplicates
     * are kept.
     */
    fun getAllRelatedContacts(): List<NewDealRelatedContactEntity> {
        return related + relatedContactsInfo
    }

    /**
     * Internal entries contribute their contact and are dropped when it is null. External entries
     * are wrapped as a RelatedContactEntity whose name is contactInfo, and are skipped when
     * contactInfo is null.
     */
    val relatedContacts: List<RelatedContactEntity> get() {
        val internalContacts = related
            .mapNotNull { relatedContact ->
                relatedContact.contact
            }
        val externalContacts = relatedContactsInfo
            .mapNotNull { relatedContact ->
                val contactInfo = relatedContact.contactInfo ?: return@mapNotNull null
                RelatedContactEntity(name = contactInfo)
            }
        return internalContacts + externalContacts
    }

    fun isFinal() = stageTransitions.isFinal()

    /**
     * Reads the from-stage of the most recent transition, or null when there are no transitions.
     */
    fun getPreviousStage() = stageTransitions.transitions.lastOrNull()?.fromStage

    fun getFirstStage() = stageTransitions.transitions.firstOrNull()?.toStage

    /**
     * Falls back to the last transition's from-stage when its to-stage is null, so a deal with at
     * least one transition usually still reports a stage.
     */
    fun getLastStage() = stageTransitions.transitions.lastOrNull()?.toStage
        ?: stageTransitions.transitions.lastOrNull()?.fromStage

    /**
     * findLast scans from the end, so this returns the most recent transition into a stage whose
     * role is final. Transitions with a null to-stage are skipped. isWon, isLost, getLostReason
     * and getActualCloseDate all rely on this result.
     */
    fun getFinalTransition(): NewDealTransitionEntity? {
        return stageTransitions.transitions.findLast { it ->
            val toState = it.toStage ?: return@findLast false
            toState.role.isFinal
        }
    }

    fun isWon() = getFinalTransition()?.toStage?.role?.isWon() == true

    fun isLost() = getFinalTransition()?.toStage?.role?.isLost() == true

    fun getLostReason() = getFinalTransition()?.lostReason

    fun getActualCloseDate() = getFinalTransition()?.whenTimestamp

    /**
     * Never returns null: the name field comes first, then subject, then an empty string.
     */
    fun getName() = getFieldValue(FIELD_NAME) ?: (subject ?: "")

    fun getDescription() = getFieldValue(FIELD_DESCRIPTION)

    fun getAmount() = getFieldValue(FIELD_AMOUNT)

    fun getProbabilityPercents() = getFieldValue(FIELD_PROBABILITY)

    /**
     * Falls back to the default probability of the last stage, converted to text. Returns null
     * when neither is available.
     */
    fun getProbabilityPercentsOrDefault() = getProbabilityPercents()
        ?: getLastStage()?.defaultProbability?.toString()

    fun getExpectedClose() = getFieldValue(FIELD_EXPECTED_CLOSE_DATE)

    fun getActualClose() = getFieldValue(FIELD_ACTUAL_CLOSE_DATE)

    /**
     * Two-step lookup. For example, if standardFields holds fieldName "amount" with fieldId "f7"
     * and fields["f7"] is a list whose first value is "100", then getFieldValue("amount") returns
     * "100". It returns null when standardFields is null, when no field name matches, when the id
     * is absent from fields, or when its list is empty. Only the first value in the list is read.
     */
    private fun getFieldValue(fieldName: String): String? {
        val fieldId = standardFields?.firstOrNull {
            it.fieldName == fieldName
        }?.fieldId ?: return null
        val value = fields[fieldId]?.firstOrNull() ?: return null
        return value.value
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(dealId)

        privacy.writeToParcel(dest, flags)

        dest.writeString(created)

        dest.writeString(currency)

        // A leading 0 or 1 marks absence or presence, so a null value is not confused with a
        // stored probability.
        if (finalProbability == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(finalProbability)
        }

        // The Boolean is stored as an int, and createFromParcel treats any nonzero value as true.
        dest.writeInt(if (isEditable) 1 else 0)

        // The owner is written inline after a presence flag, and the reader calls
        // UserEntity.CREATOR only when the flag is nonzero.
        if (owner == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            owner.writeToParcel(dest, flags)
        }

        // writeString accepts null, which is why subject is read back without a non-null
        // assertion.
        dest.writeString(subject)

        // The layout is the entry count, then for each entry its key, its list size and its items,
        // in iteration order.
        dest.writeInt(fields.size)
        fields.entries.forEach { entry ->
            dest.writeString(entry.key)
            dest.writeInt(entry.value.size)
            entry.value.forEach { fieldEntity ->
                fieldEntity.writeToParcel(dest, flags)
            }
        }

        dest.writeInt(files.size)
        files.forEach { fileMetadata ->
            fileMetadata.writeToParcel(dest, flags)
        }

        dest.writeInt(related.size)
        related.forEach { relatedContactEntity ->
            relatedContactEntity.writeToParcel(dest, flags)
        }

        dest.writeInt(relatedContactsInfo.size)
        relatedContactsInfo.forEach { relatedContactEntity ->
            relatedContactEntity.writeToParcel(dest, flags)
        }

        stageTransitions.writeToParcel(dest, flags)

        dest.writeInt(tags.size)
        tags.forEach { tagEntity ->
            tagEntity.writeToParcel(dest, flags)
        }

        // The flag keeps a null list distinct from an empty one, so null reads back as null rather
        // than the constructor default listOf().
        if (standardFields == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(standardFields.size)
            standardFields.forEach { newDealPipelineFieldEntity ->
                newDealPipelineFieldEntity.writeToParcel(dest, flags)
            }
        }
    }

    companion object {

        const val FIELD_NAME = "name"
        const val FIELD_DESCRIPTION = "description"
        const val FIELD_AMOUNT = "amount"
        const val FIELD_PROBABILITY = "probability"
        const val FIELD_EXPECTED_CLOSE_DATE = "expected_close_date"
        const val FIELD_ACTUAL_CLOSE_DATE = "actual_close_date"

        @JvmField
        val CREATOR: Parcelable.Creator<NewDealEntity> = object : Parcelable.Creator<NewDealEntity> {

            override fun createFromParcel(parcel: Parcel): NewDealEntity {
                // The non-null assertions here match properties that writeToParcel always writes
                // as non-null strings. A parcel with null at these positions would throw.
                val dealId = parcel.readString()!!

                val privacy = PrivacyEntity.CREATOR.createFromParcel(parcel)

                val created = parcel.readString()!!
                val currency = parcel.readString()!!

                // Mirrors the presence flag written for finalProbability: the value is read only
                // when the flag is nonzero.
                val probability = if (parcel.readInt() == 0) {
                    null
                } else {
                    parcel.readInt()
                }

                val isEditable = parcel.readInt() != 0
                val owner = if (parcel.readInt() == 0) {
                    null
                } else {
                    UserEntity.CREATOR.createFromParcel(parcel)
                }
                val subject = parcel.readString()

                val fieldCount = parcel.readInt()
                // LinkedHashMap keeps the entries in the order they were written, and it is sized
                // to the count in advance.
                val fields = LinkedHashMap<String, List<FieldEntity>>(fieldCount)
                for (i in 0 until fieldCount) {
                    val key = parcel.readString()!!
                    val valueCount = parcel.readInt()

                    val values = ArrayList<FieldEntity>(valueCount)
                    for (j in 0 until valueCount) {
                        values.add(FieldEntity.CREATOR.createFromParcel(parcel))
                    }

                    fields[key] = values
                }
                val fileCount = parcel.readInt()
                val files = ArrayList<FileMetadataEntity>(fileCount)
                for (i in 0 until fileCount) {
                    files.add(FileMetadataEntity.CREATOR.createFromParcel(parcel))
                }

                val relatedCount = parcel.readInt()
                val related = ArrayList<NewDealRelatedContactEntity>(relatedCount)
                for (i in 0 until relatedCount) {
                    // parcelableCreator from kotlinx.parcelize obtains the creator for types whose
                    // CREATOR is not referenced directly.
                    related.add(parcelableCreator<NewDealRelatedContactEntity>().createFromParcel(parcel))
                }

                val relatedInfoCount = parcel.readInt()
                val relatedContactsInfo = ArrayList<NewDealRelatedContactEntity>(relatedInfoCount)
                for (i in 0 until relatedInfoCount) {
                    relatedContactsInfo.add(parcelableCreator<NewDealRelatedContactEntity>().createFromParcel(parcel))
                }

                val stageTransitions = NewDealStageTransitionsEntity.CREATOR.createFromParcel(parcel)

                val tagCount = parcel.readInt()
                val tags = ArrayList<TagEntity>(tagCount)
                for (i in 0 until tagCount) {
                    tags.add(parcelableCreator<TagEntity>().createFromParcel(parcel))
                }

                // The size is read only after a nonzero flag, matching the nested write for
                // standardFields.
                val standardFields = if (parcel.readInt() == 0) {
                    null
                } else {
                    val standardFieldCount = parcel.readInt()
                    val list = ArrayList<NewDealPipelineFieldEntity>(standardFieldCount)
                    for (i in 0 until standardFieldCount) {
                        list.add(parcelableCreator<NewDealPipelineFieldEntity>().createFromParcel(parcel))
                    }
                    list
                }

                // Arguments are positional, so they must stay in the constructor's declaration
                // order. Here they match the read order, which in turn matches the write order.
                return NewDealEntity(
                    dealId,
                    privacy,
                    created,
                    currency,
                    probability,
                    isEditable,
                    owner,
                    subject,
                    fields,
                    files,
                    related,
                    relatedContactsInfo,
                    stageTransitions,
                    tags,
                    standardFields
                )
            }

            // Returns an array of nulls of the requested size, as the Parcelable.Creator contract
            // expects.
            override fun newArray(size: Int) = arrayOfNulls<NewDealEntity>(size)
        }
    }
}
