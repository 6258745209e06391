/*
 * Describes one deal stage, which Gson fills from JSON and Android's Parcel passes between
 * components. writeToParcel and CREATOR.createFromParcel must handle the same fields in the same
 * order, because a Parcel holds only values, not field names. The nested creator and role objects
 * are written inline, with no presence marker. isAvailable is the only derived value.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class NewDealStageEntity(
    @SerializedName("created")
    val created: String,
    @SerializedName("creator")
    val creator: UserEntity,
    @SerializedName("description")
    val description: String?,
    @SerializedName("name")
    val name: String,
    @SerializedName("updated")
    val updated: String,
    @SerializedName("role")
    val role: StageRoleEntity,
    @SerializedName("archived_at")
    val archivedAt: String?,
    @SerializedName("days_limit")
    val daysLimit: Int,
    @SerializedName("pipeline_id")
    val pipelineId: String,
    @SerializedName("stage_id")
    val stageId: String,
    @SerializedName("default_probability")
    val defaultProbability: Int
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<NewDealStageEntity> {
        /**
         * Reads in the same order as writeToParcel. A null string read into a non-null field, such
         * as name, throws NullPointerException through the !! operator.
         */
        override fun createFromParcel(parcel: Parcel): NewDealStageEntity = NewDealStageEntity(
            parcel.readString()!!,
            UserEntity.CREATOR.createFromParcel(parcel),
            parcel.readString(),
            parcel.readString()!!,
            parcel.readString()!!,
            StageRoleEntity.CREATOR.createFromParcel(parcel),
            parcel.readString(),
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt()
        )

        override fun newArray(size: Int): Array<NewDealStageEntity?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    /**
     * Nullable fields, such as description and archivedAt, are written as plain strings, so a null
     * is kept as null. Any change to this order must be copied in createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(created)
        creator.writeToParcel(dest, flags)
        dest.writeString(description)
        dest.writeString(name)
        dest.writeString(updated)
        role.writeToParcel(dest, flags)
        dest.writeString(archivedAt)
        dest.writeInt(daysLimit)
        dest.writeString(pipelineId)
        dest.writeString(stageId)
        dest.writeInt(defaultProbability)
    }

    /**
     * A stage is available only if it has no archive time and its role is not final. A null or
     * empty archivedAt both count as not archived. For example, archivedAt "" with a non-final
     * role gives true.
     */
    val isAvailable: Boolean get() = (archivedAt.isNullOrEmpty() && !role.isFinal)
}
