/*
 * Uploads a local file as an attachment in two network steps. The backend is first asked for an
 * upload target using the file's name, size and MIME type. The bytes are then sent to the target's
 * azureUrl as a BlockBlob. The AttachmentEntity is emitted, with the target's dataId, only after
 * that upload completes. Files larger than maxSize fail with LargeFileSizeError before any network
 * call.
 */
package com.prilelin.client.data.repositories

import android.webkit.MimeTypeMap

import com.prilelin.client.data.datasources.NimbleWebApi
import com.prilelin.client.data.datasources.UploadFilesWebApi
import com.prilelin.client.data.entities.requests.UploadFileRequest
import com.prilelin.client.domain.entities.AttachmentEntity
import com.prilelin.client.domain.errors.LargeFileSizeError
import com.prilelin.client.domain.repositories.FileUploadRepository

import io.reactivex.Single

import java.io.File
import java.util.Locale

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody

class RemoteFileUploadRepository(
    private val backend: NimbleWebApi,
    private val uploadFilesApi: UploadFilesWebApi
) : FileUploadRepository {

    override fun uploadFile(
        filePath: String,
        maxSize: Long
    ): Single<AttachmentEntity> {
        val file = File(filePath)
        val fileName = file.name
        // File.length() returns 0 for a path that does not exist, so such a path passes the size
        // check.
        val fileSize = file.length()
        val extension = MimeTypeMap.getFileExtensionFromUrl(filePath)
        val mimeType = (extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.lowercase(Locale.getDefault())) }) ?: "*/*"

        return if (fileSize > maxSize) {
            Single.error(LargeFileSizeError())
        } else {
            backend.uploadFileToNimble(
                UploadFileRequest(
                    fileName,
                    fileSize,
                    mimeType
                )
            ).map {
                it.uploadTarget
            }.flatMap {
                uploadFilesApi.uploadFile(
                    it.azureUrl,
                    file.asRequestBody("application/octet-stream".toMediaTypeOrNull()),
                    mapOf("x-ms-blob-type" to "BlockBlob")
                ).andThen(
                    Single.just(
                        AttachmentEntity(
                            fileName,
                            dataId = it.dataId,
                            fileSizeByte = fileSize,
                            contentType = mimeType))
                )
            }
        }
    }
}
