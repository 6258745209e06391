/*
 * Wraps a field definition with its identifier and archive time, and parcels it by placing the
 * definition's own layout between its two strings. CREATOR reads in the same order it was written:
 * archivedAt, the definition's eight values, then fieldId.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class WebformFieldEntity(
    /**
     * When the field was archived
     */
    @SerializedName("archived_at") val archivedAt: String? = null,

    /**
     * Details of the field
     */
    @SerializedName("field_definition") val fieldDefinition: WebformFieldDefinitionEntity,

    /**
     * Unique identifier of the field
     */
    @SerializedName("field_id") val fieldId: String
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(archivedAt)
        // The definition is written inline rather than as a separate Parcelable entry, so reading
        // must call WebformFieldDefinitionEntity.CREATOR directly at this same position.
        fieldDefinition.writeToParcel(parcel, flags)
        parcel.writeString(fieldId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<WebformFieldEntity> {
            // A null archivedAt stays null, while fieldId goes through !! and throws if null.
            override fun createFromParcel(parcel: Parcel): WebformFieldEntity {
                return WebformFieldEntity(
                    parcel.readString(),
                    WebformFieldDefinitionEntity.CREATOR.createFromParcel(parcel),
                    parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<WebformFieldEntity?> {
                return arrayOfNulls(size)
            }
        }
    }
}
