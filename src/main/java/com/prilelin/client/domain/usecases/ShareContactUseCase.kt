/*
 * Shares a contact by first loading its vCard from the contacts repository, then passing that
 * vCard and the contact id to the file repository.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.ContactsRepository
import com.prilelin.client.domain.repositories.FileRepository

import io.reactivex.Completable

class ShareContactUseCase(
    private val contactsRepository: ContactsRepository,
    private val fileRepository: FileRepository
) : UseCase {

    operator fun invoke(contactId: String): Completable {
        return contactsRepository
            .getContactVcard(contactId)
            .flatMapCompletable { vcard -> fileRepository.shareVcard(vcard, contactId) }
    }
}
