/*
 * Holds one workflow stage as Gson fills it from JSON keys, and moves it across Android Parcels by
 * hand. writeToParcel and createFromParcel must keep the same field order. The nested user and
 * role are written inline by their own writeToParcel and read back through their CREATOR objects,
 * so a new field has to be added at the same position in both methods.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class WorkflowStageEntity(
    @SerializedName("created") val created: String,
    @SerializedName("creator") val creator: UserEntity,
    @SerializedName("description") val description: String?,
    @SerializedName("name") val name: String,
    @SerializedName("updated") val updated: String,
    @SerializedName("role") val role: StageRoleEntity,
    @SerializedName("archived_at") val archivedAt: String?,
    @SerializedName("days_limit") val daysLimit: Int,
    @SerializedName("pipeline_id") val pipelineId: String,
    @SerializedName("stage_id") val stageId: String
) : Parcelable {

    /**
     * A stage counts as available when archivedAt is null or an empty string; any non-empty
     * timestamp marks it unavailable.
     */
    val isAvailable: Boolean get() = archivedAt.isNullOrEmpty()
    fun isFinal() = role.isFinal

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(created)
        // The user is written with no type marker, so the reader must call UserEntity.CREATOR at
        // exactly this point in the sequence.
        creator.writeToParcel(dest, flags)
        // Nullable strings are written as they are; the non-null strings are read back with !!, so
        // a null in those fields throws on read.
        dest.writeString(description)
        dest.writeString(name)
        dest.writeString(updated)
        role.writeToParcel(dest, flags)
        dest.writeString(archivedAt)
        dest.writeInt(daysLimit)
        dest.writeString(pipelineId)
        dest.writeString(stageId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WorkflowStageEntity> {
        override fun createFromParcel(parcel: Parcel): WorkflowStageEntity {
            return WorkflowStageEntity(
                parcel.readString()!!,
                UserEntity.CREATOR.createFromParcel(parcel),
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString()!!,
                StageRoleEntity.CREATOR.createFromParcel(parcel),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<WorkflowStageEntity?> {
            return arrayOfNulls(size)
        }
    }
}
