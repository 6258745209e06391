/*
 * Uploads the file at filePath, taking a Long maxSize, and emits the resulting AttachmentEntity as
 * a Single.
 */
package com.prilelin.client.domain.repositories

import com.prilelin.client.domain.entities.AttachmentEntity

import io.reactivex.Single

interface FileUploadRepository {
    fun uploadFile(filePath: String, maxSize: Long): Single<AttachmentEntity>
}
