/*
 * Represents a named group of data fields, parsed from JSON and passed through Parcels, and
 * classifies the group by comparing its name with fixed group names. Parceling writes name, type,
 * a count followed by each field entity, then groupId and logoId. The Parcel constructor reads in
 * that same order, so the two must stay in step.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.parcelableCreator

data class DataFieldsGroupMemberEntity(
    @SerializedName(JSON_KEY_FIELD_GROUP_NAME)
    val name: String,
    @SerializedName(JSON_KEY_TYPE)
    val type: String = "",
    @SerializedName(JSON_KEY_FIELDS)
    val fields: MutableList<DataFieldMemberEntity>,
    @SerializedName(JSON_KEY_FIELD_GROUP_GUID)
    val groupId: String? = null,
    @SerializedName(JSON_KEY_LOGO_ID)
    val logoId: String? = null
) : Parcelable {
    companion object {
        const val JSON_KEY_FIELD_GROUP_NAME = "name"
        const val JSON_KEY_FIELDS = "fields"
        const val JSON_KEY_TYPE = "type"
        const val JSON_KEY_FIELD_GROUP_GUID = "group_id"
        const val JSON_KEY_LOGO_ID = "logo_id"

        const val FIELD_GROUP_NAME_PHONE = "Phone"
        const val FIELD_GROUP_NAME_EMAIL = "Email"
        const val FIELD_GROUP_NAME_DESCRIPTION = "Description"
        const val FIELD_GROUP_NAME_URL = "URL"
        const val FIELD_GROUP_NAME_SOCIAL = "Social"
        const val FIELD_GROUP_NAME_ADDRESS = "Address"

        @JvmField
        val CREATOR: Parcelable.Creator<DataFieldsGroupMemberEntity> = object : Parcelable.Creator<DataFieldsGroupMemberEntity> {
            override fun createFromParcel(source: Parcel): DataFieldsGroupMemberEntity = DataFieldsGroupMemberEntity(source)
            override fun newArray(size: Int): Array<DataFieldsGroupMemberEntity?> = arrayOfNulls(size)
        }
    }

    /**
     * Each check is an exact, case-sensitive match on name, so "phone" is not a phone group.
     */
    fun isPhoneGroup() = name == FIELD_GROUP_NAME_PHONE

    fun isEmailGroup() = name == FIELD_GROUP_NAME_EMAIL

    fun isDescriptionGroup() = name == FIELD_GROUP_NAME_DESCRIPTION

    fun isUrlGroup() = name == FIELD_GROUP_NAME_URL

    fun isSocialGroup() = name == FIELD_GROUP_NAME_SOCIAL

    fun isAddressGroup() = name == FIELD_GROUP_NAME_ADDRESS

    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        ArrayList<DataFieldMemberEntity>().apply {
            // The count written by writeToParcel decides how many field entities are read; with 0
            // the list stays empty, and the rebuilt list is an ArrayList.
            repeat(source.readInt()) {
                add(parcelableCreator<DataFieldMemberEntity>().createFromParcel(source))
            }
        },
        source.readString(),
        source.readString()
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(name)
        writeString(type)
        // The size goes first so the reader knows how many nested records follow, e.g. 2 then two
        // field records.
        writeInt(fields.size)
        fields.forEach {
            it.writeToParcel(this, flags)
        }
        writeString(groupId)
        writeString(logoId)
    }
}
