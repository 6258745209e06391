/*
 * Starts a contact import: it records a sync-started analytics event, hands the chosen phone
 * groups and tags to a background worker, and sets the import status to syncing.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.domain.entities.ImportContactStatusType
import com.prilelin.client.domain.entities.PhoneGroupEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.repositories.ContactImportRepository
import com.prilelin.client.domain.repositories.WorkerRepository
import io.reactivex.Completable

class ImportContactsUseCase(
    private val workerRepository: WorkerRepository,
    private val importRepository: ContactImportRepository,
    private val analyticsSender: AnalyticsSender,
) : UseCase {
    operator fun invoke(groups: List<PhoneGroupEntity>, tags: List<TagEntity>): Completable {
        // Nothing runs until subscription, and completion means only that the work was queued and
        // the status set, not that the import finished; onComplete is skipped if the subscriber
        // has already disposed.
        return Completable.create { emitter ->
            analyticsSender.trackEvent(AnalyticsEvent.SyncStarted)
            workerRepository.enqueueContactsImport(groups, tags)
            importRepository.updateImportContactStatus(ImportContactStatusType.Syncing)
            emitter.takeIf { !it.isDisposed }?.onComplete()
        }
    }
}
