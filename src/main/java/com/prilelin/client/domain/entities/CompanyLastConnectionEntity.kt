/*
 * Pairs the incoming and outgoing last-connection records, mapped from the JSON keys "in" and
 * "out", and makes them Parcelable. Each nullable record is written as an int flag, followed by
 * the record's own parcel data only when the flag is 1.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class CompanyLastConnectionEntity(
        @SerializedName("in") val inConnection: LastConnectionEntity?,
        @SerializedName("out") val outConnection: LastConnectionEntity?) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The 0/1 flag lets the reader tell a null record from a present one without reading
        // record data that was never written.
        if (inConnection == null) dest.writeInt(0)
        else {
            dest.writeInt(1)
            inConnection.writeToParcel(dest, flags)
        }
        if (outConnection == null) dest.writeInt(0)
        else {
            dest.writeInt(1)
            outConnection.writeToParcel(dest, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<CompanyLastConnectionEntity> {
        override fun createFromParcel(parcel: Parcel): CompanyLastConnectionEntity {
            // Must read in write order: the in flag and record first, then the out flag and
            // record; any nonzero flag counts as present.
            return CompanyLastConnectionEntity(
                    parcel.readInt().let {
                        if (it == 0) null
                        else LastConnectionEntity.CREATOR.createFromParcel(parcel)
                    },
                    parcel.readInt().let {
                        if (it != 0) LastConnectionEntity.CREATOR.createFromParcel(parcel)
                        else null
                    }
            )
        }

        override fun newArray(size: Int): Array<CompanyLastConnectionEntity?> {
            return arrayOfNulls(size)
        }
    }

}
