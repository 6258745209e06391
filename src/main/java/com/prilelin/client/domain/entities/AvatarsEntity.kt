/*
 * Pairs optional listing and profile images and parcels them by hand. A 0 or 1 flag is written
 * before each image so the reader knows whether ImageEntity data follows.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable

data class AvatarsEntity(
    val listing: ImageEntity?,
    val profile: ImageEntity?
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Each nullable image is preceded by a presence flag
        if (listing == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            listing.writeToParcel(dest, flags)
        }
        if (profile == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            profile.writeToParcel(dest, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<AvatarsEntity> {
        override fun createFromParcel(parcel: Parcel): AvatarsEntity {
            // Reads must follow the write order: listing flag and data first, then profile. A flag
            // of 0 yields null and consumes no image data.
            return AvatarsEntity(
                listing = if (parcel.readInt() == 0) null else ImageEntity.CREATOR.createFromParcel(parcel),
                profile = if (parcel.readInt() == 0) null else ImageEntity.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<AvatarsEntity?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AvatarsEntity> = Creator()
    }
}
