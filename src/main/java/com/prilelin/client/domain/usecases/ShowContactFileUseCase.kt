/*
 * Opens a contact's file: a local copy with that name is shown directly, otherwise its URL comes
 * from the contacts repository and the file is downloaded.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.ContactsRepository
import com.prilelin.client.domain.repositories.FileRepository

import io.reactivex.Completable

class ShowContactFileUseCase(
    private val contactsRepository: ContactsRepository,
    private val fileRepository: FileRepository
) : UseCase {

    operator fun invoke(contactId: String, fileId: String, fileName: String, fileType: String): Completable {
        // Matching is by name only, so any local file with this name is shown.
        return if (fileRepository.isFileExist(fileName)) {
            fileRepository.showFile(fileName, fileType)
        } else {
            contactsRepository.getContactFileUrl(contactId, fileId)
                .flatMapCompletable { url -> fileRepository.downloadFile(url, fileName, fileType) }
        }
    }
}
