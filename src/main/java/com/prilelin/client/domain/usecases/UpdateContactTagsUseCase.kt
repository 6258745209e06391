/*
 * Forwards a contact id and its tag list to the contacts repository's updateContactTags; the
 * Completable reports only success or failure and returns no updated contact.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.repositories.ContactsRepository

import io.reactivex.Completable

class UpdateContactTagsUseCase(
    private val repository: ContactsRepository
) : UseCase {

    /**
     * tags replaces the contact's whole tag list.
     */
    operator fun invoke(contactId: String, tags: List<TagEntity>): Completable =
        repository.updateContactTags(contactId, tags)
}
