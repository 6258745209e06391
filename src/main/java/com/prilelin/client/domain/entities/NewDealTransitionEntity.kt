/*
 * Records one move of a deal from one stage to another, with any lost reason, notes, time and
 * acting user. Both stages may be null, so each is written behind an int marker. The notes and
 * other strings are written directly, and the user is written inline. createFromParcel reads the
 * fields back in exactly the same order.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class NewDealTransitionEntity(
    @SerializedName("from_stage")
    val fromStage: NewDealStageEntity?,
    @SerializedName("to_stage")
    val toStage: NewDealStageEntity?,
    @SerializedName("lost_reason")
    val lostReason: String?,
    @SerializedName("notes")
    val notes: String?,
    @SerializedName("when")
    val whenTimestamp: String,
    @SerializedName("who")
    val who: UserEntity
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<NewDealTransitionEntity> {
        override fun createFromParcel(parcel: Parcel): NewDealTransitionEntity {
            // A nonzero marker means a full NewDealStageEntity follows in the Parcel. Zero means
            // the stage was null and nothing follows.
            val fromStage = if (parcel.readInt() != 0) NewDealStageEntity.CREATOR.createFromParcel(parcel) else null
            val toStage = if (parcel.readInt() != 0) NewDealStageEntity.CREATOR.createFromParcel(parcel) else null
            val lostReason = parcel.readString()
            val notes = parcel.readString()
            val whenTimestamp = parcel.readString()
            val who = UserEntity.CREATOR.createFromParcel(parcel)
            // If the timestamp was written as null, the !! operator throws NullPointerException
            // when the Parcel is read.
            return NewDealTransitionEntity(fromStage, toStage, lostReason, notes, whenTimestamp!!, who)
        }

        override fun newArray(size: Int): Array<NewDealTransitionEntity?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes 0 for a missing stage and 1 before a present one. The reader relies on this int
        // to decide whether to parse a stage.
        if (fromStage == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            fromStage.writeToParcel(dest, flags)
        }

        if (toStage == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            toStage.writeToParcel(dest, flags)
        }

        dest.writeString(lostReason)
        dest.writeString(notes)
        dest.writeString(whenTimestamp)
        who.writeToParcel(dest, flags)
    }
}
