/*
 * Connects the activities contract to the web API, except for one read that comes from the local
 * database. Write methods turn domain entities into request objects. They reduce tags to names,
 * contacts to ids, both deal kinds to one id list, and the type and assignee to their ids.
 * Responses are then unwrapped to domain entities. Only the cached read sets a scheduler. Every
 * other method returns the backend stream without choosing a thread. The class keeps no state
 * beyond the two injected sources.
 */
package com.prilelin.client.data.repositories

import com.prilelin.client.data.datasources.NimbleDatabase
import com.prilelin.client.data.datasources.NimbleWebApi
import com.prilelin.client.data.entities.requests.CreateActivityRequest
import com.prilelin.client.data.entities.requests.CreateCommentRequest
import com.prilelin.client.data.entities.requests.UpdateActivityCompletionRequest
import com.prilelin.client.data.entities.requests.UpdateActivityImportanceRequest
import com.prilelin.client.data.entities.requests.UpdateActivityRequest
import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.ActivityTypeEntity
import com.prilelin.client.domain.entities.CommentEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.repositories.ActivitiesRepository
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class RemoteActivitiesRepository(
    private val database: NimbleDatabase,
    private val backend: NimbleWebApi
) : ActivitiesRepository {
    override fun createCustomActivity(
        name: String,
        activityType: ActivityTypeEntity,
        description: String?,
        isImportant: Boolean,
        completedTime: String?,
        relatedContacts: List<RelatedContactEntity>,
        relatedDeals: List<DealEntity>,
        relatedNewDeals: List<NewDealEntity>,
        tags: List<TagEntity>,
        dueDate: String?,
        assignedTo: UserEntity
    ): Single<ActivityEntity> {
        // A tag with a null name is sent as an empty string rather than dropped, so the tag list
        // stays the same length. A contact with a null id is dropped. Existing and new deal ids
        // are joined in that order: deals [d1, d2] and new deals [n1] give [d1, d2, n1]. The
        // response wrapper is unwrapped to its activity.
        return backend.createCustomActivity(CreateActivityRequest(name,
                tags.map { it.tagName ?: ""},
                description,
                activityType.typeId,
                isImportant,
                dueDate,
                completedTime,
                relatedContacts.mapNotNull { it.id },
                relatedDeals.map{ it.dealId } + relatedNewDeals.map { it.dealId }, assignedTo.userId)).map { createActivityResponse -> createActivityResponse.activity }
    }

    override fun updateCustomActivity(
        activityId: String,
        name: String,
        activityType: ActivityTypeEntity?,
        description: String?,
        isImportant: Boolean,
        completedTime: String?,
        relatedContacts: List<RelatedContactEntity>,
        relatedDeals: List<DealEntity>,
        relatedNewDeals: List<NewDealEntity>,
        tags: List<TagEntity>,
        dueDate: String?,
        assignedTo: UserEntity?
    ): Single<ActivityEntity> {
        // Flattens its arguments the same way as create, but a null type or assignee sends a null
        // id. The activity id goes in both the path and the body. Unlike create, the backend's
        // single is returned without any mapping.
        return backend.updateCustomActivity(activityId, UpdateActivityRequest(activityId, name,
                tags.map { it.tagName ?: ""},
                description,
                activityType?.typeId,
                isImportant,
                dueDate,
                completedTime,
                relatedContacts.mapNotNull { it.id },
                relatedDeals.map { it.dealId } + relatedNewDeals.map { it.dealId }, assignedTo?.userId))
    }

    override fun deleteCustomActivity(activityId: String): Completable {
        return backend.deleteCustomActivity(activityId)
    }

    override fun getActivity(activityId: String): Single<ActivityEntity> {
        return backend.getActivity(activityId)
    }

    /**
     * Reads whatever rows the activity DAO holds and maps each database row to its domain entity.
     * subscribeOn(io) keeps the query off the subscriber's thread. Nothing in this class writes to
     * that table.
     */
    override fun getCachedActivities(): Single<List<ActivityEntity>> {
        return database.activityDao().getAllActivities()
            .map { dbActivityList -> dbActivityList.map { it.entity } }
            .subscribeOn(Schedulers.io())
    }

    override fun getActivities(
        types: List<String>,
        calendarIds: List<String>,
        users: List<String>,
        tags: List<String>,
        startDate: String,
        endDate: String
    ): Single<List<ActivityEntity>> {
        // Each filter list is sent as one comma-separated string; for example, ["call", "meeting"]
        // becomes "call,meeting". The dates are passed through unchanged.
        return backend.getActivities(
            types.joinToString(","),
            calendarIds.joinToString(","),
            users.joinToString(","),
            tags.joinToString(","),
            startDate,
            endDate
        )
            .map { activitiesResponse -> activitiesResponse.activities }
    }

    override fun getCustomActivityTypes(): Single<List<ActivityTypeEntity>> {
        // Keeps only types that are custom and not archived. Given one built-in type, one archived
        // custom type and one live custom type, only the last is returned.
        return backend.getActivityTypes()
            .map { activityTypesResponse -> activityTypesResponse.activityTypes.filter { it.isCustom && !it.archived } }
    }

    override fun createCustomActivityComment(activityId: String, commentText: String): Single<CommentEntity> {
        return backend.createCustomActivityComment(activityId, CreateCommentRequest(commentText))
    }

    override fun deleteCustomActivityComment(activityId: String, commentId: String): Completable {
        return backend.deleteCustomActivityComment(activityId, commentId)
    }

    override fun updateCustomActivityImportance(activityId: String, isImportant: Boolean): Completable {
        // The activity id is sent both as the path argument and inside the request body.
        return backend.updateCustomActivityImportance(activityId, UpdateActivityImportanceRequest(activityId, isImportant))
    }

    override fun updateCustomActivityCompletion(activityId: String, completedTime: String?): Completable {
        // A null completedTime is passed into the request unchanged.
        return backend.updateCustomActivityCompletion(activityId, UpdateActivityCompletionRequest(activityId, completedTime))
    }
}
