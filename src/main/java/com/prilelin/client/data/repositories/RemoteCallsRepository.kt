/*
 * Adapts the domain call operations to the web API and returns the backend's Single or Completable
 * unchanged. createCall and updateCall turn screen-level arguments (entities, an enum resolution,
 * a raw phone string) into request bodies. The remaining methods pass ids straight through, and
 * only comment text gets wrapped in a request. The class keeps no state beyond the backend
 * reference and sets no scheduler, so the caller's subscription decides the threads.
 */
package com.prilelin.client.data.repositories

import com.prilelin.client.data.datasources.NimbleWebApi
import com.prilelin.client.data.entities.requests.CreateCallRequest
import com.prilelin.client.data.entities.requests.CreateCommentRequest
import com.prilelin.client.data.entities.requests.UpdateCallRequest
import com.prilelin.client.domain.entities.CallEntity
import com.prilelin.client.domain.entities.CallResolution
import com.prilelin.client.domain.entities.CommentEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.PhoneEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.repositories.CallsRepository

import io.reactivex.Completable
import io.reactivex.Single

class RemoteCallsRepository(private val backend: NimbleWebApi) : CallsRepository {

    override fun createCall(name: String,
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
                            assignedTo: UserEntity?): Single<CallEntity> {
        // Tags with a null name are sent as empty strings, not dropped. Contacts without an id are
        // dropped. A null or empty phone number sends no phone; otherwise a PhoneEntity with an
        // empty label is sent. NoResolution is sent as a null resolution. relatedDeals joins
        // existing and new deal ids with existing ones first and duplicates kept, so deals [d1]
        // plus newDeals [d2] becomes [d1, d2].
        val request = CreateCallRequest(
                name = name,
                duration = duration,
                tags = tags.map { it.tagName ?: "" },
                phone = if (phoneNumber.isNullOrEmpty()) null else PhoneEntity(label = "", phone = phoneNumber),
                resolution = if (resolution == CallResolution.NoResolution) null else resolution,
                description = description,
                scheduledTime = scheduledTime,
                completedTime = completedTime,
                isImportant = isImportant,
                assignedTo = assignedTo?.userId,
                relatedContacts = contacts.mapNotNull { it.id },
                relatedDeals = deals.map { it.dealId } + newDeals.map { it.dealId }
        )
        return backend.createCall(request)
    }

    /**
     * Builds its request with exactly the same field mapping as createCall, plus the call id. A
     * change to one mapping has to be made in both methods, or created and updated calls will be
     * sent differently.
     */
    override fun updateCall(callId: String,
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
                            assignedTo: UserEntity?): Single<CallEntity> {
        val request = UpdateCallRequest(
                callId = callId,
                name = name,
                duration = duration,
                tags = tags.map { it.tagName ?: "" },
                phone = if (phoneNumber.isNullOrEmpty()) null else PhoneEntity(label = "", phone = phoneNumber),
                resolution = if (resolution == CallResolution.NoResolution) null else resolution,
                description = description,
                scheduledTime = scheduledTime,
                completedTime = completedTime,
                isImportant = isImportant,
                assignedTo = assignedTo?.userId,
                relatedContacts = contacts.mapNotNull { it.id },
                relatedDeals = deals.map { it.dealId } + newDeals.map { it.dealId }
        )
        // callId is sent twice, once as the path argument and once inside the request body.
        return backend.updateCall(callId, request)
    }

    override fun getCall(callId: String): Single<CallEntity> {
        return backend.getCall(callId)
    }

    override fun deleteCall(callId: String): Completable {
        return backend.deleteCall(callId)
    }

    /**
     * The bare comment text is wrapped in a CreateCommentRequest, and the backend returns the
     * created comment.
     */
    override fun createCallComment(callId: String, commentText: String): Single<CommentEntity> {
        return backend.createCallComment(callId, CreateCommentRequest(commentText))
    }

    override fun deleteCallComment(callId: String, commentId: String): Completable {
        return backend.deleteCallComment(callId, commentId)
    }

    /**
     * Toggling importance needs only the call id and sends no body. removeCallImportant below is
     * its counterpart.
     */
    override fun setCallImportant(callId: String): Completable {
        return backend.setCallImportant(callId)
    }

    override fun removeCallImportant(callId: String): Completable {
        return backend.removeCallImportant(callId)
    }

}
