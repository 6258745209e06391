/*
 * Maps an activity to a Room row keyed by activityId and back again. The secondary constructor
 * copies a domain ActivityEntity into the row, and entity rebuilds one from the stored columns.
 */
package com.prilelin.client.data.entities.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.prilelin.client.domain.entities.ActivityDetailsEntity
import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.ActivityTypeEntity
import com.prilelin.client.domain.entities.CommentEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity

/**
 * The table is named activities, as the database creates it, and the DAO query depends on that
 * name. Non-primitive fields need type converters to be stored.
 */
@Entity(tableName = "activities")
data class ActivityDBEntity constructor(
    @PrimaryKey val activityId: String,
    val name: String,
    val description: String?,
    val created: String,
    val owner: UserEntity,
    val comments: List<CommentEntity>,
    val activityType: ActivityTypeEntity,
    val assignedTo: UserEntity?,
    val isImportant: Boolean,
    val relatedContacts: List<RelatedContactEntity>,
    val relatedDeals: List<DealEntity>,
    val completedTime: String?,
    val scheduledTime: String?,
    val details: ActivityDetailsEntity,
    val tags: List<TagEntity>
) {
    /**
     * Reads fields by name and passes them in the primary constructor's order; only these fifteen
     * fields are kept, so any other ActivityEntity data is lost on storage.
     */
    constructor(entity: ActivityEntity) : this(
        entity.activityId,
        entity.name,
        entity.description,
        entity.created,
        entity.owner,
        entity.comments,
        entity.activityType,
        entity.assignedTo,
        entity.isImportant,
        entity.relatedContacts,
        entity.relatedDeals,
        entity.completedTime,
        entity.scheduledTime,
        entity.details,
        entity.tags
    )

    /**
     * Built fresh on each read and passed positionally in ActivityEntity's order, so activityId
     * comes sixth; the twelfth argument is always an empty list since no column stores it.
     */
    val entity get() = ActivityEntity(
        name, description, created, owner, comments, activityId, activityType,
        assignedTo, isImportant, relatedContacts, relatedDeals, emptyList(),
        completedTime, scheduledTime, details, tags)
}
