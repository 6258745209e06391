/*
 * Opens an attachment, downloading it first only when no local file has that name.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.FileRepository

import io.reactivex.Completable

class ShowAttachmentUseCase(
    private val repository: FileRepository
) : UseCase {
    operator fun invoke(fileUrl: String, fileName: String, fileType: String): Completable {
        // This check runs when invoke is called, not on subscription.
        return if (repository.isFileExist(fileName)) {
            repository.showFile(fileName, fileType)
        } else {
            repository.downloadFile(fileUrl, fileName, fileType)
        }
    }
}
