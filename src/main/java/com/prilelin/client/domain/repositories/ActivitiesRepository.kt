/*
 * Defines the asynchronous contract for custom activities: listing activity types, creating,
 * reading, updating and deleting activities, setting completion and importance, managing comments,
 * and querying activities by filters. Calls that produce data return an RxJava Single, and calls
 * that only report success or failure return a Completable. Nothing runs until a caller
 * subscribes, and failures reach the caller through the stream's error path. getCachedActivities
 * is a second read path beside getActivities.
 */
package com.prilelin.client.domain.repositories

import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.ActivityTypeEntity
import com.prilelin.client.domain.entities.CommentEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity

import io.reactivex.Completable
import io.reactivex.Single

interface ActivitiesRepository {
    fun getCustomActivityTypes(): Single<List<ActivityTypeEntity>>
    fun createCustomActivity(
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
    ): Single<ActivityEntity>
    /**
     * Unlike createCustomActivity, activityType and assignedTo are nullable here, so an update can
     * be sent without them. The contact, deal, new-deal and tag lists are still passed as full
     * lists.
     */
    fun updateCustomActivity(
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
    ): Single<ActivityEntity>
    fun getActivity(activityId: String): Single<ActivityEntity>
    fun deleteCustomActivity(activityId: String): Completable
    /**
     * completedTime is nullable, and there is no separate completed flag, so the time value alone
     * carries the completion state.
     */
    fun updateCustomActivityCompletion(activityId: String, completedTime: String?): Completable
    fun updateCustomActivityImportance(
        activityId: String,
        isImportant: Boolean
    ): Completable
    /**
     * Filters arrive as lists of string ids. startDate and endDate are plain strings, so their
     * format is set by the implementation, not by this type.
     */
    fun getActivities(
        types: List<String>,
        calendarIds: List<String>,
        users: List<String>,
        tags: List<String>,
        startDate: String,
        endDate: String
    ): Single<List<ActivityEntity>>
    fun createCustomActivityComment(activityId: String, commentText: String): Single<CommentEntity>
    fun deleteCustomActivityComment(activityId: String, commentId: String): Completable

    /**
     * Takes no filter arguments, unlike getActivities, and emits whatever list the implementation
     * holds.
     */
    fun getCachedActivities(): Single<List<ActivityEntity>>
}
