/*
 * Declares web form listing and loading, reports, paged responses, and actions on single
 * responses: creating or linking a contact, unlinking, changing status and assigning an owner.
 * Actions that only change state return Completable, while createContact emits a
 * WebformResponseEntity.
 */
package com.prilelin.client.domain.repositories

import com.prilelin.client.domain.entities.WebformContactsMappingEntity
import com.prilelin.client.domain.entities.WebformEntity
import com.prilelin.client.domain.entities.WebformReportEntity
import com.prilelin.client.domain.entities.WebformResponseEntity
import io.reactivex.Completable
import io.reactivex.Single

interface WebformRepository {

    fun getReports(webformId: String): Single<List<WebformReportEntity>>

    /**
     * assignees and statuses are each a single nullable String, not a list.
     */
    fun getWebforms(
        assignees: String?,
        statuses: String?
    ): Single<List<WebformEntity>>

    fun getWebformContactsMapping(webformId: String): Single<WebformContactsMappingEntity>

    fun getWebform(webformId: String, companyId: String): Single<WebformEntity>

    fun getResponses(webformId: String, page: Int, perPage: Int): Single<List<WebformResponseEntity>>

    fun getResponse(webformId: String, responseId: String): Single<WebformResponseEntity>

    fun createContact(webformId: String, responseId: String): Single<WebformResponseEntity>

    fun updateStatus(webformId: String, responseId: String, status: String): Completable

    /**
     * newUserId may be null.
     */
    fun assignOwner(webformId: String, responseId: String, newUserId: String?): Completable

    fun linkContact(webformId: String, responseId: String, contactId: String): Completable

    fun unlinkContact(webformId: String, responseId: String): Completable

    /**
     * Returns Completable, so the link is not handed back as a value. The call needs the base URL
     * and company id as well as the form id.
     */
    fun copyWebformLink(baseUrl: String, webformId: String, companyId: String): Completable
}
