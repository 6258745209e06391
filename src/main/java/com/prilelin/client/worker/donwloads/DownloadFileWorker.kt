/*
 * Hands a file download to the system DownloadManager, using the URL, name and MIME type passed in
 * as input data. It adds an Authorization header taken from the auth repository. The worker
 * reports success as soon as the request is queued, while the transfer itself and its outcome stay
 * with DownloadManager.
 */
package com.prilelin.client.worker.donwloads

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.prilelin.client.common.R
import com.prilelin.client.domain.repositories.AuthRepository

class DownloadFileWorker(
    private val context: Context,
    private val authRepository: AuthRepository,
    params: WorkerParameters
) : Worker(context, params) {

    /**
     * The system service is looked up lazily, on the first call from doWork.
     */
    private val downloadManager by lazy {
        context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }

    override fun doWork(): Result {
        val fileUrl = inputData.getString(KEY_FILE_URL)
        val fileName = inputData.getString(KEY_FILE_NAME)
        val mimeType = inputData.getString(KEY_FILE_TYPE)

        // Downloads may use Wi-Fi or mobile data but not roaming, and the file lands in the public
        // Downloads directory under fileName. The header value is passed through exactly as
        // getAccessToken returns it.
        val request = DownloadManager.Request(Uri.parse(fileUrl))
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            .addRequestHeader(DownloadFileWorker.HEADER_AUTHORIZATION, authRepository.getAccessToken())
            .setAllowedOverRoaming(false)
            .setTitle(fileName)
            .setMimeType(mimeType)
            .setDescription(context.getString(R.string.downloading))
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

        downloadManager.enqueue(request)

        // Success here means only that the request was queued, not that the file arrived.
        return Result.success()
    }

    companion object {
        const val TAG_DOWNLOAD_FILE_WORKER = "tag:download_file_worker"
        const val HEADER_AUTHORIZATION = "Authorization"
        const val KEY_FILE_URL = "key:file_url"
        const val KEY_FILE_NAME = "key:file_name"
        const val KEY_FILE_TYPE = "key:file_type"
    }

}
