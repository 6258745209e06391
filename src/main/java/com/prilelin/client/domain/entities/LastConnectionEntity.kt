/*
 * Holds one connection record that Gson reads from JSON, where the keys differ from the property
 * names (tstamp fills date and object_id fills id). It can pass between Android components as a
 * Parcelable. All five values are nullable strings, so any key missing from the JSON simply leaves
 * null.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class LastConnectionEntity(
        @field:SerializedName("type")
        val type: String?,
        @field:SerializedName("tstamp")
        val date: String?,
        @field:SerializedName("deletion_tstamp")
        val deletionDate: String?,
        @field:SerializedName("user_id")
        val userId: String?,
        @field:SerializedName("object_id")
        val id: String?
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes in constructor order: type, date, deletionDate, userId, id. createFromParcel reads
     * them back positionally, so reordering or adding a field on one side only scrambles values.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.type)
        dest.writeString(this.date)
        dest.writeString(this.deletionDate)
        dest.writeString(this.userId)
        dest.writeString(this.id)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<LastConnectionEntity> = object : Parcelable.Creator<LastConnectionEntity> {
            override fun createFromParcel(source: Parcel): LastConnectionEntity {
                return LastConnectionEntity(source.readString(), source.readString(), source.readString(), source.readString(), source.readString())
            }

            override fun newArray(size: Int): Array<LastConnectionEntity?> {
                return arrayOfNulls(size)
            }
        }
    }
}
