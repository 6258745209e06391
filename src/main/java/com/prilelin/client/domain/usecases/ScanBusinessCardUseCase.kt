/*
 * Takes a photo of a business card, uploads it, and fetches the fields read from it. Each step
 * starts only after the previous one succeeds: the picture's file is uploaded, the uploaded data
 * id is used to request the fields, and the result pairs that id with the field map.
 */
package com.prilelin.client.domain.usecases

import androidx.activity.result.ActivityResultRegistryOwner

import com.prilelin.client.domain.entities.FieldEntity
import com.prilelin.client.domain.repositories.ContactsRepository
import com.prilelin.client.domain.repositories.FileRepository
import com.prilelin.client.domain.repositories.FileUploadRepository

import io.reactivex.Single

class ScanBusinessCardUseCase(
    private val fileUploadRepository: FileUploadRepository,
    private val fileRepository: FileRepository,
    private val contactsRepository: ContactsRepository
) : UseCase {

    operator fun invoke(registryOwner: ActivityResultRegistryOwner): Single<Pair<String, Map<String, List<FieldEntity>>>> {
        return fileRepository.takePicture(registryOwner)
            .flatMapSingle { file ->
                fileUploadRepository.uploadFile(file, MAX_FILE_SIZE).flatMap { fileData ->
                    contactsRepository.getCardScanningFields(fileData.dataId)
                        .map { fields -> fileData.dataId to fields }
                }
            }
    }

    private companion object {
        /**
         * Upload size limit: 2 × 1024 × 1024 × 1024 = 2,147,483,648 bytes, one more than the
         * largest Int, so the 2L keeps it a Long.
         */
        const val MAX_FILE_SIZE = 2L * 1024 * 1024 * 1024
    }
}
