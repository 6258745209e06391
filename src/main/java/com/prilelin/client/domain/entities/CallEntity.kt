/*
 * Holds a call activity as parsed by Gson: snake_case JSON keys are mapped through SerializedName,
 * and tags go through TagsDeserializer instead of default list parsing. Nullable fields such as
 * resolution, phone and completedTime may be absent, while the non-null lists and users are
 * expected in every payload.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.serialization.TagsDeserializer

data class CallEntity(
    val name: String,
    val description: String?,
    val duration: Long,
    val created: String,
    val resolution: CallResolution?,
    val owner: UserEntity,
    val phone: PhoneEntity?,
    val comments: List<CommentEntity>,
    @SerializedName("call_id") val callId: String,
    @SerializedName("activity_type") val activityType: ActivityTypeEntity?,
    @SerializedName("assigned_to") val assignedTo: UserEntity,
    @SerializedName("is_important") val isImportant: Boolean,
    @SerializedName("related_contacts") val relatedContacts: List<RelatedContactEntity>,
    @SerializedName("related_deals") val relatedDeals: List<DealEntity>,
    @SerializedName("new_related_deals") val relatedNewDeals: List<NewDealEntity>,
    @SerializedName("completed_tstamp") val completedTime: String?,
    @SerializedName("feed_tstamp") val feedTstamp: String?,
    @SerializedName("scheduled_tstamp") val scheduledTime: String,
    @JsonAdapter(TagsDeserializer::class) val tags: List<TagEntity>
) {
    /**
     * Builds a composite key from the string form of ActivityType.Call, a pipe and callId, so call
     * ids can be told apart from other activity kinds.
     */
    val activityId: String
        get() = "${ActivityType.Call}|$callId"
}
