/*
 * Loads the files for one contact id from the contacts repository and returns them unchanged as a
 * Single list.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.FileEntity
import com.prilelin.client.domain.repositories.ContactsRepository

import io.reactivex.Single

class GetContactFilesUseCase(
    private val repository: ContactsRepository
) : UseCase {
    operator fun invoke(contactId: String): Single<List<FileEntity>> = repository.getContactFiles(contactId)
}
