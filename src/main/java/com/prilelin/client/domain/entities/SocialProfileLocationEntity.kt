/*
 * Holds a location as three non-null strings: area, code and name. Android can pass it in a
 * Parcel, written and read in that same order.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable

data class SocialProfileLocationEntity(
    val area: String,
    val code: String,
    val name: String
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(area)
        parcel.writeString(code)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SocialProfileLocationEntity> {
        override fun createFromParcel(parcel: Parcel): SocialProfileLocationEntity {
            // Each !! throws NullPointerException if the Parcel gives back a null string. A Parcel
            // written by writeToParcel holds three non-null strings, so the reads succeed when the
            // order matches.
            return SocialProfileLocationEntity(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<SocialProfileLocationEntity?> {
            return arrayOfNulls(size)
        }
    }
}
