/*
 * Carries a list of field values plus an ordering type, filled by Gson from "values" and
 * "ordering_type" and passed between Android components as a Parcelable. Writing and reading must
 * follow one order: the element count, then each element, then the ordering type.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class FieldValuesEntity(
    @SerializedName("values")
    val values: List<FieldValueEntity>,
    @SerializedName("ordering_type")
    val orderingType: String
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FieldValuesEntity> = Creator()
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The count goes first so the creator knows how many elements to read back; an empty list
        // writes only 0 before the ordering type.
        dest.writeInt(values.size)
        values.forEach {
            it.writeToParcel(dest, flags)
        }
        dest.writeString(orderingType)
    }

    class Creator : Parcelable.Creator<FieldValuesEntity> {
        override fun createFromParcel(parcel: Parcel): FieldValuesEntity {
            val valuesSize = parcel.readInt()
            val values = ArrayList<FieldValueEntity>(valuesSize)
            repeat(valuesSize) {
                values.add(FieldValueEntity.CREATOR.createFromParcel(parcel))
            }
            return FieldValuesEntity(
                values,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<FieldValuesEntity?> {
            return arrayOfNulls(size)
        }
    }
}
