/*
 * Saves a contact to the phone book in two steps: load the contact's vCard from the contacts
 * repository, then pass it with the contact id to the file repository.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.ContactsRepository
import com.prilelin.client.domain.repositories.FileRepository

import io.reactivex.Completable

class SaveContactToPhoneBookUseCase(
    private val contactsRepository: ContactsRepository,
    private val localFileRepository: FileRepository
) : UseCase {

    operator fun invoke(contactId: String): Completable {
        return contactsRepository
            .getContactVcard(contactId)
            .flatMapCompletable { vcard -> localFileRepository.saveVcardToPhoneBook(vcard, contactId) }
    }
}
