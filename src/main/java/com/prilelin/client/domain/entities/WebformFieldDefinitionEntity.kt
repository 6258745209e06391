/*
 * Describes one web form field as read from JSON through Gson's serialized key names, and flattens
 * it into an Android Parcel so it can be passed between components. writeToParcel and
 * CREATOR.createFromParcel must agree on one layout: seven strings in constructor order, then an
 * int for required.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class WebformFieldDefinitionEntity(
    /**
     *  Default value in the field
     */
    @SerializedName("default_value") val defaultValue: String? = null,

    /**
     *  Internal name of the field
     */
    @SerializedName("field_name") val fieldName: String,

    /**
     *  Type of the field
     */
    @SerializedName("field_type") val fieldType: String,

    /**
     *  Help text of the field
     */
    @SerializedName("help_text") val helpText: String? = null,

    /**
     *  Icon id of the field
     */
    @SerializedName("icon_id") val iconId: String? = null,

    /**
     *  Label of the field
     */
    @SerializedName("label") val label: String? = null,

    /**
     *  Placeholder text for the field
     */
    @SerializedName("placeholder") val placeholder: String? = null,

    /**
     *  Whether the field is required
     */
    @SerializedName("required") val required: Boolean
): Parcelable {

    /**
     * Values are written in constructor order and read back by position, so adding or reordering a
     * property means changing this method and createFromParcel together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(defaultValue)
        parcel.writeString(fieldName)
        parcel.writeString(fieldType)
        parcel.writeString(helpText)
        parcel.writeString(iconId)
        parcel.writeString(label)
        parcel.writeString(placeholder)
        // required is stored as 1 or 0, and the reader treats any nonzero int as true.
        parcel.writeInt(if (required) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<WebformFieldDefinitionEntity> {
            override fun createFromParcel(parcel: Parcel): WebformFieldDefinitionEntity {
                // fieldName and fieldType are non-null properties, so their reads use !!, which
                // throws if a null string sits at those positions.
                return WebformFieldDefinitionEntity(
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt() != 0
                )
            }

            // Returns an array of the requested size with every slot null.
            override fun newArray(size: Int): Array<WebformFieldDefinitionEntity?> {
                return arrayOfNulls(size)
            }
        }
    }
}
