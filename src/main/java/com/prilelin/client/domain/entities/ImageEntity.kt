/*
 * Holds an image's optional height, width and URL and passes them through Parcels.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable

data class ImageEntity(
    val height: Int?,
    val width: Int?,
    val url: String?
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ImageEntity> = Creator()
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Each nullable Int is written as a 0/1 presence flag, followed by the value only when
        // present, so a null height takes one int and a set height takes two.
        if (height == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(height)
        }
        if (width == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(width)
        }
        dest.writeString(url)
    }

    class Creator : Parcelable.Creator<ImageEntity> {
        override fun createFromParcel(parcel: Parcel): ImageEntity {
            // Each flag is read before its value, and arguments are evaluated left to right, so
            // height is read before width, matching the write order.
            return ImageEntity(
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<ImageEntity?> {
            return arrayOfNulls(size)
        }
    }
}
