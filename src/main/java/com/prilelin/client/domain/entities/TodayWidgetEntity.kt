/*
 * Carries one widget block read from JSON, with its type, name and amount, and lets it cross a
 * Parcel, where the parcel constructor and writeToParcel must keep the same field order.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Property names differ from the JSON keys: type comes from block_id and count from block_amount,
 * and count is held as a String, not a number.
 */
data class TodayWidgetEntity(
    @SerializedName("block_id") val type: String,
    @SerializedName("block_name") val name: String,
    @SerializedName("block_amount") val count: String
) : Parcelable {
    /**
     * Reads type, name and count in the order writeToParcel writes them; since all three are
     * strings, swapping the order on either side would mix up fields without any error.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(name)
        parcel.writeString(count)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TodayWidgetEntity> {
        override fun createFromParcel(parcel: Parcel): TodayWidgetEntity {
            return TodayWidgetEntity(parcel)
        }

        override fun newArray(size: Int): Array<TodayWidgetEntity?> {
            return arrayOfNulls(size)
        }
    }

}
