/*
 * Links a contact to a single webform response by passing the webform, response and contact ids
 * unchanged to the webform repository.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.WebformRepository
import io.reactivex.Completable

class LinkContactToWebformResponseUseCase(
    private val repository: WebformRepository,
) : UseCase {
    operator fun invoke(webformId: String, responseId: String, contactId: String): Completable {
        return repository.linkContact(webformId, responseId, contactId)
    }
}
