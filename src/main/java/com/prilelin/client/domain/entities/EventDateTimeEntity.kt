/*
 * Holds an event's start and end date-time strings, filled by Gson from the start_dtime and
 * end_dtime keys, and passed between Android components as a Parcel through the nested Creator.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class EventDateTimeEntity(
    @SerializedName("start_dtime") val startDateTime: String,
    @SerializedName("end_dtime") val endDateTime: String
) : Parcelable {
    companion object {
        /**
         * Exposes CREATOR as a static field, which Android needs to rebuild the object from a
         * Parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<EventDateTimeEntity> = Creator()
    }

    class Creator : Parcelable.Creator<EventDateTimeEntity> {
        override fun createFromParcel(parcel: Parcel): EventDateTimeEntity {
            // Reads the two strings in the order writeToParcel writes them; changing either order
            // would swap start and end.
            return EventDateTimeEntity(
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<EventDateTimeEntity?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(startDateTime)
            writeString(endDateTime)
        }
    }

}
