/*
 * Carries a lost-reason id and its text, and writes both strings to an Android Parcel and reads
 * them back in the same order.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable

data class PipelineLostReasonEntity(
    val id: String,
    val text: String
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(text)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PipelineLostReasonEntity> {
        /**
         * Reads the strings in the order writeToParcel wrote them, id then text; a null read back
         * fails the non-null assertion.
         */
        override fun createFromParcel(parcel: Parcel): PipelineLostReasonEntity =
            PipelineLostReasonEntity(
                parcel.readString()!!,
                parcel.readString()!!
            )

        override fun newArray(size: Int): Array<PipelineLostReasonEntity?> = arrayOfNulls(size)
    }
}
