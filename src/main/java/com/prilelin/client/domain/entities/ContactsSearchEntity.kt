/*
 * Holds a saved contacts search, filled by Gson, where only the two flags use snake_case keys, and
 * moved through Android Parcels. The four strings and then the two flags are written and read in
 * one fixed order, and the flags travel as ints.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ContactsSearchEntity(
    val id: String,
    val name: String,
    val query: String,
    val sort: String,
    @SerializedName("is_important") val isImportant: Boolean,
    @SerializedName("is_shared") val isShared: Boolean
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<ContactsSearchEntity> {
        override fun createFromParcel(parcel: Parcel): ContactsSearchEntity {
            // Fields are read in the order writeToParcel writes them, and any nonzero int reads
            // back as true.
            return ContactsSearchEntity(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<ContactsSearchEntity?> = arrayOfNulls(size)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(query)
        parcel.writeString(sort)
        // Each flag is written as 1 or 0, and createFromParcel treats any nonzero value as true.
        parcel.writeInt(if (isImportant) 1 else 0)
        parcel.writeInt(if (isShared) 1 else 0)
    }
}
