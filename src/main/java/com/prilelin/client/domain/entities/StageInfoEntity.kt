/*
 * Carries a record's pipeline stage, read from JSON by Gson and passed between Android components
 * as a Parcelable. writeToParcel and CREATOR must handle the fields in the same order.
 */
package com.prilelin.client.domain.entities

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class StageInfoEntity(
        @SerializedName("pipeline_id") val pipelineId: String,
        @SerializedName("pipeline_name") val pipelineName: String,
        @SerializedName("stage_name") val stageName: String,
        @SerializedName("entered_date") val enteredDate: String,
        @SerializedName("is_final") val isFinal: Boolean
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(pipelineId)
        dest.writeString(pipelineName)
        dest.writeString(stageName)
        dest.writeString(enteredDate)
        // isFinal goes out as 1 or 0, and reading treats any nonzero int as true.
        dest.writeInt(if (isFinal) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StageInfoEntity> = object : Parcelable.Creator<StageInfoEntity> {
            override fun createFromParcel(parcel: Parcel): StageInfoEntity = with(parcel) {
                // Reads in write order: pipelineId, pipelineName, stageName, enteredDate, then
                // isFinal. The !! throws if any string comes back null.
                StageInfoEntity(readString()!!, readString()!!, readString()!!, readString()!!, readInt() != 0)
            }

            override fun newArray(size: Int): Array<StageInfoEntity?> = arrayOfNulls(size)
        }
    }
}
