/*
 * Holds one contacts pipeline, filled by Gson from snake_case JSON keys and passed between Android
 * components as a Parcel. writeToParcel and createFromParcel must handle the same fields in the
 * same order. Strings are written directly, the creator entity is written inline, and each list is
 * written as a count followed by its items. The two computed properties are worked out from the
 * stages on every access and are never stored.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ContactsPipelineEntity(
    @SerializedName("color") val color: String,
    @SerializedName("created") val created: String,
    @SerializedName("creator") val creator: UserEntity,
    @SerializedName("description") val description: String?,
    @SerializedName("name") val name: String,
    @SerializedName("updated") val updated: String,
    @SerializedName("stages") val stages: List<WorkflowStageEntity>,
    @SerializedName("fields") val fields: List<WorkflowFieldEntity>,
    @SerializedName("archived_at") val archivedAt: String?,
    @SerializedName("lost_reasons") val lostReasons: List<PipelineLostReasonEntity>,
    @SerializedName("pipeline_id") val pipelineId: String
) : Parcelable {

    /**
     * Uses each stage's own isAvailable flag, so the result is only as current as the stage data.
     */
    val availableStages: List<WorkflowStageEntity> get() = stages.filter { it.isAvailable }

    val isAvailable: Boolean
        get() {
            // A stage counts as active only when its archivedAt is null or empty and its role is
            // not final; a pipeline whose stages are all final is unavailable even if the pipeline
            // itself is not archived.
            val hasActiveStage = stages
                .any { it.archivedAt.isNullOrEmpty() && !it.role.isFinal }

            return hasActiveStage && archivedAt.isNullOrEmpty()
        }

    companion object CREATOR : Parcelable.Creator<ContactsPipelineEntity> {
        override fun createFromParcel(parcel: Parcel): ContactsPipelineEntity {
            // Reads must follow writeToParcel exactly; the !! calls throw if a null sits where a
            // required string is expected, while description and archivedAt may come back null.
            return ContactsPipelineEntity(
                parcel.readString()!!,
                parcel.readString()!!,
                UserEntity.CREATOR.createFromParcel(parcel),
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readEntityList(WorkflowStageEntity.CREATOR),
                parcel.readEntityList(WorkflowFieldEntity.CREATOR),
                parcel.readString(),
                parcel.readEntityList(PipelineLostReasonEntity.CREATOR),
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<ContactsPipelineEntity?> = arrayOfNulls(size)

        // Reads a size followed by that many entities written without per-item markers
        private fun <T> Parcel.readEntityList(creator: Parcelable.Creator<T>): List<T> {
            // A negative count makes the ArrayList constructor throw IllegalArgumentException.
            val size = readInt()
            val list = ArrayList<T>(size)
            repeat(size) { list.add(creator.createFromParcel(this)) }
            return list
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(color)
        parcel.writeString(created)
        // The user is written inline with no null marker, matching
        // UserEntity.CREATOR.createFromParcel on the read side.
        creator.writeToParcel(parcel, flags)
        parcel.writeString(description)
        parcel.writeString(name)
        parcel.writeString(updated)
        // The count comes first so readEntityList knows how many items to read; for two stages
        // this writes 2 and then both stages back to back.
        parcel.writeInt(stages.size)
        stages.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeInt(fields.size)
        fields.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeString(archivedAt)
        parcel.writeInt(lostReasons.size)
        lostReasons.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeString(pipelineId)
    }
}
