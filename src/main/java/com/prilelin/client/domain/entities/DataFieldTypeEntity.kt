/*
 * Describes a data field's kind plus an optional value list and validation rule, read from JSON by
 * Gson and sent through Parcels. Each optional nested entity is written as a 1/0 presence int
 * followed, when 1, by that entity's own parcel data. The Parcel constructor mirrors this, so
 * values, then validationRule, then fieldKind must stay in the same order on both sides.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class DataFieldTypeEntity(
    @SerializedName(JSON_KEY_VALUES)
    val values: FieldValuesEntity? = null,
    @SerializedName(JSON_KEY_VALIDATION_RULE)
    val validationRule: FieldValidationRuleEntity? = null,
    @SerializedName(JSON_KEY_FIELD_KIND)
    val fieldKind: String
) : Parcelable {
    companion object {
        const val JSON_KEY_FIELD_KIND = "field_kind"
        const val JSON_KEY_VALUES = "values"
        const val JSON_KEY_VALIDATION_RULE = "validation_rule"

        @JvmField
        val CREATOR: Parcelable.Creator<DataFieldTypeEntity> = object : Parcelable.Creator<DataFieldTypeEntity> {
            override fun createFromParcel(source: Parcel): DataFieldTypeEntity = DataFieldTypeEntity(source)
            override fun newArray(size: Int): Array<DataFieldTypeEntity?> = arrayOfNulls(size)
        }
    }

    constructor(source: Parcel) : this(
        when (source.readInt()) {
            0 -> null
            else -> FieldValuesEntity.CREATOR.createFromParcel(source)
        },
        when (source.readInt()) {
            0 -> null
            else -> FieldValidationRuleEntity.CREATOR.createFromParcel(source)
        },
        source.readString()!!
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (values == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            values.writeToParcel(dest, flags)
        }
        if (validationRule == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            validationRule.writeToParcel(dest, flags)
        }
        dest.writeString(fieldKind)
    }
}
