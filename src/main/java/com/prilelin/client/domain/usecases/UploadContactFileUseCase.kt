package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.ContactsRepository
import com.prilelin.client.domain.repositories.FileUploadRepository

import io.reactivex.Completable

class UploadContactFileUseCase(
    private val fileUploadRepository: FileUploadRepository,
    private val contactsRepository: ContactsRepository
) : UseCase {

    /**
     * Uploads the file, then attaches the uploaded data to the contact. A file over the limit
     * fails with LargeFileSizeError before anything is sent.
     */
    operator fun invoke(contactId: String, filePath: String): Completable =
        fileUploadRepository.uploadFile(filePath, MAX_FILE_SIZE)
            .flatMapCompletable { attachment -> contactsRepository.attachContactFile(contactId, attachment) }

    private companion object {
        const val MAX_FILE_SIZE = 2L * 1024 * 1024 * 1024
    }
}
