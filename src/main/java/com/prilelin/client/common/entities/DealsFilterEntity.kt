/*
 * Carries the deals-list filter and sort settings through a Parcel. Fields are written in
 * constructor order and read back in that same order by CREATOR, with no null markers.
 */
package com.prilelin.client.common.entities

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
data class DealsFilterEntity(
        val pipelineId: String,
        val assignedTo: List<String>?,
        val status: String,
        val newPipelineSelected: Boolean,
        val sortType: String,
        val tags: List<String>
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(pipelineId)
        // When assignedTo is null, writeStringList writes a -1 length and createStringArrayList
        // returns null on read, so null survives the round trip.
        dest.writeStringList(assignedTo)
        dest.writeString(status)
        // Stored as 1 or 0. The reader treats any non-zero value as true.
        dest.writeInt(if (newPipelineSelected) 1 else 0)
        dest.writeString(sortType)
        dest.writeStringList(tags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DealsFilterEntity> {
            override fun createFromParcel(source: Parcel) = DealsFilterEntity(
                    source.readString()!!,
                    source.createStringArrayList(),
                    source.readString()!!,
                    source.readInt() != 0,
                    source.readString()!!,
                    source.createStringArrayList()!!
            )


            override fun newArray(size: Int): Array<DealsFilterEntity?> {
                return arrayOfNulls(size)
            }
        }
    }
}
