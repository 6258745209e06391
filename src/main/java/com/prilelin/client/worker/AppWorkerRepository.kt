/*
 * Schedules three kinds of background work through the injected WorkManager: a daily
 * agenda-notification job, a contacts import and a file download. Each method builds a request
 * whose input Data uses the key constants from the target worker's companion object, and the
 * worker reads its input back by the same keys. The class holds no state besides the WorkManager,
 * and the methods can be called in any order.
 */
package com.prilelin.client.worker

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.prilelin.client.domain.entities.PhoneGroupEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.repositories.WorkerRepository
import com.prilelin.client.worker.donwloads.DownloadFileWorker
import com.prilelin.client.worker.import_.ImportContactsWorker
import com.prilelin.client.worker.notifications.ActivitiesWorker
import java.util.concurrent.TimeUnit

class AppWorkerRepository(private val workManager: WorkManager) : WorkerRepository {

    override fun scheduleAgendaNotifications() {
        // Runs every 24 hours, and only while some network connection is available.
        val notificationWorker = PeriodicWorkRequest.Builder(
            ActivitiesWorker::class.java,
            24, TimeUnit.HOURS
        ).setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        ).build()

        // Because the unique name is reused with CANCEL_AND_REENQUEUE, calling this again replaces
        // the existing schedule, so repeated calls still leave a single periodic job.
        workManager.enqueueUniquePeriodicWork(
            "ActivitiesWorker",
            ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, notificationWorker
        )
    }

    /**
     * Cancelling by tag first means a new import supersedes any earlier import that is still
     * queued or running.
     */
    override fun enqueueContactsImport(groups: List<PhoneGroupEntity>, tags: List<TagEntity>) {
        // Cancel all previous work requests with the same tag
        workManager.cancelAllWorkByTag(ImportContactsWorker.TAG_IMPORT_WORKER)

        // A null tag name becomes an empty string, so the string array keeps one entry per tag.
        // The NOT_ROAMING constraint holds the import until the device is on a non-roaming
        // network.
        val request = OneTimeWorkRequest.Builder(ImportContactsWorker::class.java)
            .setInputData(Data.Builder()
                .putLongArray(
                    ImportContactsWorker.KEY_GROUPS_IDS,
                    groups.map { it.id }.toLongArray()
                )
                .putStringArray(
                    ImportContactsWorker.KEY_TAGS_NAMES,
                    tags.map { it.tagName ?: "" }.toTypedArray()
                )
                .build()
            )
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.NOT_ROAMING)
                    .build()
            )
            .addTag(ImportContactsWorker.TAG_IMPORT_WORKER)
            .build()

        workManager.enqueue(request)
    }

    override fun enqueueFileDownload(fileUrl: String, fileName: String, fileType: String) {
        // This request sets no WorkManager constraints, because the network rules go on the
        // DownloadManager request inside the worker. Earlier downloads are not cancelled, so
        // several can be queued at once under the same tag.
        val request = OneTimeWorkRequest.Builder(DownloadFileWorker::class.java)
            .setInputData(
                Data.Builder()
                    .putString(DownloadFileWorker.KEY_FILE_URL, fileUrl)
                    .putString(DownloadFileWorker.KEY_FILE_NAME, fileName)
                    .putString(DownloadFileWorker.KEY_FILE_TYPE, fileType)
                    .build()
            )
            .addTag(DownloadFileWorker.TAG_DOWNLOAD_FILE_WORKER)
            .build()

        workManager.enqueue(request)
    }
}
