/*
 * Uploads a file under a size cap and, only once the upload succeeds, attaches its dataId to a new
 * deal; if the upload fails, the attach call is never made.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.FileUploadRepository
import com.prilelin.client.domain.repositories.NewDealRepository

import io.reactivex.Completable

class UploadNewDealFileUseCase(
    private val fileUploadRepository: FileUploadRepository,
    private val newDealRepository: NewDealRepository
) : UseCase {

    /**
     * Uploads the file, then attaches the uploaded data to the deal by its dataId.
     */
    operator fun invoke(dealId: String, filePath: String): Completable =
        fileUploadRepository.uploadFile(filePath, MAX_FILE_SIZE)
            .flatMapCompletable { attachment -> newDealRepository.attachNewDealFile(dealId, attachment.dataId) }

    private companion object {
        /**
         * 2L * 1024 * 1024 * 1024 is 2,147,483,648 bytes; the L keeps the product a Long, because
         * the Int product would overflow.
         */
        const val MAX_FILE_SIZE = 2L * 1024 * 1024 * 1024
    }
}
