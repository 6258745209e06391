/*
 * Carries the chosen deal filter settings in a Parcel. writeToParcel writes the fields in a fixed
 * order, and createFromParcel reads them back in exactly that order, so the two must change
 * together.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable

data class DealsFilterEntity(
    val pipelineId: String,
    val assignedTo: List<String>?,
    val status: String,
    val newPipelineSelected: Boolean,
    val stuck: Boolean,
    val sortType: String,
    val tags: List<String>) : Parcelable {

    /**
     * Booleans go out as 1 or 0 because Parcel has no plain boolean write here. The read side
     * treats any non-zero int as true.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(pipelineId)
        parcel.writeStringList(assignedTo)
        parcel.writeString(status)
        parcel.writeInt(if (newPipelineSelected) 1 else 0)
        parcel.writeInt(if (stuck) 1 else 0)
        parcel.writeString(sortType)
        parcel.writeStringList(tags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DealsFilterEntity> {
        /**
         * The !! calls make a parcel with a null pipelineId, status, sortType or tags throw here.
         * Only assignedTo may come back as null.
         */
        override fun createFromParcel(parcel: Parcel): DealsFilterEntity {
            return DealsFilterEntity(
                    parcel.readString()!!,
                    parcel.createStringArrayList(),
                    parcel.readString()!!,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readString()!!,
                    parcel.createStringArrayList()!!)
        }

        override fun newArray(size: Int): Array<DealsFilterEntity?> {
            return arrayOfNulls(size)
        }
    }
}
