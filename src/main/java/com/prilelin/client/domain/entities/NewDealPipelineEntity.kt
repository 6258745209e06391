/*
 * Pipeline model read by Gson and Parcelable, carrying stages, creator, optional lost reasons and
 * an archive timestamp. Its availability is derived from that timestamp and the stages.
 */
package com.prilelin.client.domain.entities

import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class NewDealPipelineEntity(
    @SerializedName("name")
    val name: String,
    @SerializedName("created")
    val created: String,
    @SerializedName("description")
    val description: String?,
    @SerializedName("stages")
    val stages: List<NewDealStageEntity>,
    @SerializedName("pipeline_id")
    val pipelineId: String,
    @SerializedName("archived_at")
    val archivedAt: String?,
    @SerializedName("color")
    val color: String?,
    @SerializedName("is_default")
    val isDefault: Boolean,
    @SerializedName("creator")
    val creator: UserEntity,
    @SerializedName("lost_reasons")
    val lostReasons: List<NewDealLostReasonEntity>?
) : Parcelable {

    /**
     * A non-empty archivedAt gives false at once. Otherwise the result is true only if at least
     * one stage is available, so an empty stage list gives false.
     */
    val isAvailable: Boolean get() = if (!archivedAt.isNullOrEmpty())
        false
    else
        stages.any { it.isAvailable }
}
