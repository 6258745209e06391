/*
 * Holds one deal stage parsed by Gson and passed as a Parcelable. JSON keys match the property
 * names except stuck_time_in_seconds, which fills stuckTime. The parcel carries three strings
 * followed by a long, read back in that same order.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class DealStageEntity(
    val id: String,
    val created: String,
    val label: String,
    @SerializedName("stuck_time_in_seconds") val stuckTime: Long
) : Parcelable {

    /**
     * Each `!!` throws if a string slot in the parcel is null, so every string must be written as
     * non-null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readLong()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(created)
        dest.writeString(label)
        // Written as a 64-bit long holding the seconds value taken from the JSON key.
        dest.writeLong(stuckTime)
    }

    companion object CREATOR : Parcelable.Creator<DealStageEntity> {
        override fun createFromParcel(parcel: Parcel): DealStageEntity {
            return DealStageEntity(parcel)
        }

        override fun newArray(size: Int): Array<DealStageEntity?> {
            return arrayOfNulls(size)
        }
    }
}
