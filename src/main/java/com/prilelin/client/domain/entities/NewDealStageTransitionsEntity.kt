/*
 * Groups the stage transitions of one pipeline, with that pipeline's name, color and id, and lets
 * them pass through a Parcel. The transition list is written as a count followed by each
 * NewDealTransitionEntity in turn. isActive and isFinal derive the deal's status from the
 * transitions' target stages.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class NewDealStageTransitionsEntity(
    @SerializedName("pipeline_color")
    val pipelineColor: String,
    @SerializedName("pipeline_id")
    val pipelineId: String,
    @SerializedName("pipeline_name")
    val pipelineName: String,
    @SerializedName("transitions")
    val transitions: List<NewDealTransitionEntity>
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<NewDealStageTransitionsEntity> {
        /**
         * Reads the three strings, then the count, then exactly that many transitions, matching
         * writeToParcel.
         */
        override fun createFromParcel(parcel: Parcel): NewDealStageTransitionsEntity {
            val pipelineColor = parcel.readString()
            val pipelineId = parcel.readString()
            val pipelineName = parcel.readString()
            val transitionsSize = parcel.readInt()
            val transitions = ArrayList<NewDealTransitionEntity>(transitionsSize)
            for (i in 0 until transitionsSize) transitions.add(NewDealTransitionEntity.CREATOR.createFromParcel(parcel))
            return NewDealStageTransitionsEntity(pipelineColor!!, pipelineId!!, pipelineName!!, transitions)
        }

        override fun newArray(size: Int): Array<NewDealStageTransitionsEntity?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(pipelineColor)
        dest.writeString(pipelineId)
        dest.writeString(pipelineName)
        // The size must come before the items so the reader knows how many transitions to read.
        dest.writeInt(transitions.size)
        transitions.forEach { it.writeToParcel(dest, flags) }
    }

    /**
     * Looks only at the last transition. An empty list, a null toStage or a null role all count as
     * active.
     */
    fun isActive(): Boolean = !(transitions.lastOrNull()?.toStage?.role?.isFinal ?: false)

    /**
     * Checks every transition, not only the last one. For example, [Open→Won(final), Won→Open]
     * gives isFinal true and isActive true at once.
     */
    fun isFinal(): Boolean = transitions.any { it.toStage != null && it.toStage.role?.isFinal ?: false }
}
