/*
 * Defines call records: creating and updating calls with the full set of call fields, fetching and
 * deleting a call, adding and removing comments, and setting or clearing importance. Calls that
 * produce data return a Single, and the rest return a Completable.
 */
package com.prilelin.client.domain.repositories

import com.prilelin.client.domain.entities.CallEntity
import com.prilelin.client.domain.entities.CallResolution
import com.prilelin.client.domain.entities.CommentEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity

import io.reactivex.Completable
import io.reactivex.Single

interface CallsRepository {
    /**
     * resolution and scheduledTime are required, while duration, phoneNumber, completedTime and
     * assignedTo may be null. Times are strings whose format the implementation decides.
     */
    fun createCall(
        name: String,
        description: String?,
        isImportant: Boolean,
        duration: Long?,
        phoneNumber: String?,
        resolution: CallResolution,
        scheduledTime: String,
        completedTime: String?,
        contacts: List<RelatedContactEntity>,
        deals: List<DealEntity>,
        newDeals: List<NewDealEntity>,
        tags: List<TagEntity>,
        assignedTo: UserEntity?
    ): Single<CallEntity>

    /**
     * Takes the same fields as createCall, with callId first.
     */
    fun updateCall(
        callId: String,
        name: String,
        description: String?,
        isImportant: Boolean,
        duration: Long?,
        phoneNumber: String?,
        resolution: CallResolution,
        scheduledTime: String,
        completedTime: String?,
        contacts: List<RelatedContactEntity>,
        deals: List<DealEntity>,
        newDeals: List<NewDealEntity>,
        tags: List<TagEntity>,
        assignedTo: UserEntity?
    ): Single<CallEntity>

    fun getCall(callId: String): Single<CallEntity>
    fun deleteCall(callId: String): Completable
    fun createCallComment(callId: String, commentText: String): Single<CommentEntity>
    fun deleteCallComment(callId: String, commentId: String): Completable
    /**
     * Importance is set and cleared by two separate calls here, whereas ActivitiesRepository uses
     * one call with a Boolean.
     */
    fun removeCallImportant(callId: String): Completable
    fun setCallImportant(callId: String): Completable
}
