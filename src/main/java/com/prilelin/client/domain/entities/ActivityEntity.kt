/*
 * Models one activity record parsed by Gson. Snake_case JSON keys map onto the fields through
 * SerializedName, and the details and tags fields are built by custom deserializers. Two computed
 * properties derive display values from the raw fields without storing anything.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.serialization.ActivityDetailsDeserializer
import com.prilelin.client.domain.serialization.TagsDeserializer

data class ActivityEntity(
    val name: String,
    val description: String?,
    val created: String,
    val owner: UserEntity,
    val comments: List<CommentEntity>,
    @SerializedName("activity_id")
    val activityId: String,
    @SerializedName("activity_type")
    val activityType: ActivityTypeEntity,
    @SerializedName("assigned_to")
    val assignedTo: UserEntity?,
    @SerializedName("is_important")
    val isImportant: Boolean,
    @SerializedName("related_contacts")
    val relatedContacts: List<RelatedContactEntity>,
    @SerializedName("related_deals")
    val relatedDeals: List<DealEntity>,
    @SerializedName("new_related_deals")
    val relatedNewDeals: List<NewDealEntity>,
    @SerializedName("completed_tstamp")
    val completedTime: String?,
    @SerializedName("scheduled_tstamp")
    val scheduledTime: String?,
    @JsonAdapter(ActivityDetailsDeserializer::class)
    val details: ActivityDetailsEntity,
    @JsonAdapter(TagsDeserializer::class)
    val tags: List<TagEntity>
) {
    /**
     * This is recomputed on every access and is not cached, so each read returns a new list
     * ordered by tagName.
     */
    val sortedTags: List<TagEntity>
        get() = tags.sortedBy { it.tagName }

    /**
     * The completion time wins over the scheduled time, and the result is null only when both are
     * null. For example, a null completedTime with a set scheduledTime yields the scheduled value.
     */
    val agendaTimestamp: String?
        get() = completedTime ?: scheduledTime

}
