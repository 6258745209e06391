/*
 * Loads one page of a contact's social signals from ContactsRepository's getContactSocialSignals,
 * narrowed by filterType; itemCount is the page size, and contactId, filterType and page are
 * passed on unchanged.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.SocialSignalEntity
import com.prilelin.client.domain.entities.SocialSignalFilterType
import com.prilelin.client.domain.repositories.ContactsRepository

import io.reactivex.Single

class GetSocialSignalsUseCase(
    private val repository: ContactsRepository
) : UseCase {

    operator fun invoke(
        contactId: String,
        filterType: SocialSignalFilterType,
        page: Int,
        itemCount: Int
    ): Single<List<SocialSignalEntity>> =
        repository.getContactSocialSignals(contactId, filterType, page, itemCount)
}
