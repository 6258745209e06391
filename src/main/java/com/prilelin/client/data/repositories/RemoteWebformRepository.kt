/*
 * Implements WebformRepository mostly by forwarding each call to the backend API. It unwraps
 * list-holding responses with map and builds request bodies from the plain ids. copyWebformLink is
 * the only method that does not reach the backend: it writes a formatted link to the system
 * clipboard. Every method returns a lazy Rx type, so nothing runs until a caller subscribes.
 */
package com.prilelin.client.data.repositories

import android.content.ClipData
import android.content.ClipboardManager
import com.prilelin.client.data.datasources.NimbleWebApi
import com.prilelin.client.data.entities.requests.LinkContactToWebformResponseRequest
import com.prilelin.client.data.entities.requests.UpdateWebformResponseRequest
import com.prilelin.client.domain.entities.WebformContactsMappingEntity
import com.prilelin.client.domain.entities.WebformEntity
import com.prilelin.client.domain.entities.WebformReportEntity
import com.prilelin.client.domain.entities.WebformResponseEntity
import com.prilelin.client.domain.repositories.WebformRepository
import io.reactivex.Completable
import io.reactivex.Single

class RemoteWebformRepository(
    private val backend: NimbleWebApi,
    private val clipboardManager: ClipboardManager
) : WebformRepository {
    override fun getWebforms(assignees: String?, statuses: String?): Single<List<WebformEntity>> {
        // The backend wraps the list in a response object, and map unwraps it so callers get the
        // plain list; a backend error still reaches the caller through the Single.
        return backend.getWebforms(assignees, statuses).map { it.webforms }
    }

    override fun getWebform(webformId: String, companyId: String): Single<WebformEntity> {
        // The backend takes the company id before the webform id, the reverse of this method's
        // parameter order.
        return backend.getWebform(companyId, webformId)
    }

    override fun copyWebformLink(baseUrl: String, webformId: String, companyId: String): Completable {
        // Completable.create runs this block only on subscribe, so the clipboard is untouched
        // until then; an exception from setPrimaryClip is turned into onError.
        return Completable.create {
            // The link is plain concatenation, so baseUrl needs its trailing slash: base "B/",
            // webform "w1", company "c1" gives "B/web-form/?formId=w1&companyId=c1".
            clipboardManager.setPrimaryClip(ClipData.newPlainText(WEBFORM_LINK_LABEL, WEBFORM_ENDPOINT.format(baseUrl, webformId, companyId)))

            // Completion is signalled only while the subscriber is still attached.
            if (!it.isDisposed) it.onComplete()
        }
    }

    override fun getReports(webformId: String): Single<List<WebformReportEntity>> {
        return backend.getReports(webformId).map { it.reports }
    }

    override fun getResponse(webformId: String, responseId: String): Single<WebformResponseEntity> {
        return backend.getResponse(webformId, responseId)
    }

    override fun getResponses(webformId: String, page: Int, perPage: Int): Single<List<WebformResponseEntity>> {
        return backend.getResponses(webformId, page, perPage).map { it.responses }
    }

    override fun assignOwner(webformId: String, responseId: String, userId: String?): Completable {
        // Both update calls wrap the single response id in a one-item list; a null userId is
        // passed on as-is.
        return backend.assignOwner(webformId, UpdateWebformResponseRequest(listOf(responseId), userId))
    }

    override fun updateStatus(webformId: String, responseId: String, status: String): Completable {
        return backend.updateStatus(webformId, UpdateWebformResponseRequest(listOf(responseId), status = status))
    }

    override fun createContact(webformId: String, responseId: String): Single<WebformResponseEntity> {
        return backend.createContact(webformId, responseId)
    }

    override fun linkContact(webformId: String, responseId: String, contactId: String): Completable {
        return backend.linkContact(webformId, responseId, LinkContactToWebformResponseRequest(contactId))
    }

    override fun unlinkContact(webformId: String, responseId: String): Completable {
        return backend.unlinkContact(webformId, responseId)
    }

    override fun getWebformContactsMapping(webformId: String): Single<WebformContactsMappingEntity> {
        return backend.getWebformContactsMapping(webformId)
    }

    private companion object {
        const val WEBFORM_LINK_LABEL = "Webform Link"
        /**
         * The placeholders are filled in order: base URL, webform id, company id.
         */
        const val WEBFORM_ENDPOINT = "%sweb-form/?formId=%s&companyId=%s"
    }
}
