package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.AttachmentEntity
import com.prilelin.client.domain.repositories.FileUploadRepository
import io.reactivex.Single

/**
 * Uploads a file on its own (a contact's new photo); the attachment's id is then set where it
 * belongs. A file over the limit fails with LargeFileSizeError before anything is sent.
 */
class UploadFileUseCase(private val fileUploadRepository: FileUploadRepository) : UseCase {

    operator fun invoke(filePath: String): Single<AttachmentEntity> = fileUploadRepository.uploadFile(filePath, MAX_FILE_SIZE)

    private companion object {
        const val MAX_FILE_SIZE = 2L * 1024 * 1024 * 1024
    }
}
