/*
 * Holds a start and end date string, read from the JSON keys all_date and all_date_end, and copies
 * both through an Android Parcel so the pair can pass between components.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class EventFullDateEntity(@SerializedName("all_date") val allDate: String,
                               @SerializedName("all_date_end") val allDateEnd: String) : Parcelable {

    /**
     * Reads the two strings in the order writeToParcel wrote them; a null in either throws, since
     * both properties are non-null.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(allDate)
        dest.writeString(allDateEnd)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EventFullDateEntity> = object : Parcelable.Creator<EventFullDateEntity> {
            override fun createFromParcel(source: Parcel): EventFullDateEntity = EventFullDateEntity(source)
            override fun newArray(size: Int): Array<EventFullDateEntity?> = arrayOfNulls(size)
        }
    }
}
