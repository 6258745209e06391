/*
 * Uploads, as a single vCard file, the contacts from the requested groups that have not been
 * imported yet, and asks the server to import them. Contact groups and tag names come from the
 * input keys written by AppWorkerRepository.enqueueContactsImport. The chain fetches the
 * already-imported ids and builds the vCard without them. If the file is not empty, it uploads the
 * file, imports it by its data id and saves the contacts locally. On success or error it records
 * analytics and the import status.
 */
package com.prilelin.client.worker.import_

import android.content.Context
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.domain.entities.ImportContactStatusType
import com.prilelin.client.domain.repositories.ContactImportRepository
import com.prilelin.client.domain.repositories.FileUploadRepository
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class ImportContactsWorker(
    context: Context,
    private val fileRepository: FileUploadRepository,
    private val repository: ContactImportRepository,
    private val analyticsSender: AnalyticsSender,
    params: WorkerParameters
) : RxWorker(context, params) {

    override fun createWork(): Single<Result> {
        // Missing input gives an empty array or list instead of failing the work.
        val groupIds = inputData.getLongArray(KEY_GROUPS_IDS) ?: longArrayOf()
        val tagNames = inputData.getStringArray(KEY_TAGS_NAMES)?.toList() ?: listOf()

        return repository.getImportedContactsIds()
            .flatMap { importedIds -> repository.getContactsVcardFile(groupIds, importedIds) }
            .subscribeOn(Schedulers.io())
            .flatMapCompletable { (vcardFile, contacts) ->
                if (vcardFile.isEmpty()) {
                    // An empty vCard means nothing new to import, yet the chain still reaches
                    // success, so the status and sync time are updated.
                    Completable.complete()
                } else {
                    // Contacts are saved as imported only after the server import completes, so a
                    // failed upload or import leaves them unrecorded and they go into the next
                    // run's file.
                    fileRepository.uploadFile(vcardFile, MAX_FILE_SIZE)
                        .flatMapCompletable { dataInfo ->
                            repository.importContacts(dataInfo.dataId, tagNames)
                        }
                        .andThen(repository.saveImportedContacts(contacts))
                        .subscribeOn(Schedulers.io())
                }
            }
            .andThen(Single.just(Result.success()))
            .doOnSuccess {
                // These side effects run only after the whole chain completes, including the
                // empty-file case.
                analyticsSender.trackEvent(AnalyticsEvent.SyncSucceeded)
                repository.updateImportContactStatus(ImportContactStatusType.Synced)
                repository.updateImportContactTime()
            }
            .doOnError {
                // The error still reaches RxWorker after these calls, and the sync time is not
                // updated.
                analyticsSender.trackEvent(AnalyticsEvent.SyncFailed)
                repository.updateImportContactStatus(ImportContactStatusType.Error)
            }
    }

    companion object {
        const val TAG_IMPORT_WORKER = "tag:import_contacts_worker"
        /**
         * 2 × 1024 × 1024 × 1024 = 2,147,483,648 bytes (2 GiB), one more than Int.MAX_VALUE, hence
         * the Long arithmetic.
         */
        const val MAX_FILE_SIZE = 2L * 1024L * 1024L * 1024L
        const val KEY_GROUPS_IDS = "key:groups_ids"
        const val KEY_TAGS_NAMES = "key:tags_names"
    }
}
