/*
 * Registers four background workers with Koin so WorkManager can construct them with injected
 * dependencies; each takes the context first and its WorkerParameters last.
 */
package com.prilelin.client.di

import com.prilelin.client.worker.donwloads.DownloadFileWorker
import com.prilelin.client.worker.import_.ImportContactsWorker
import com.prilelin.client.worker.notifications.ActivitiesWorker
import com.prilelin.client.worker.notifications.NotificationWorker
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.workmanager.dsl.worker
import org.koin.dsl.module

/**
 * WorkManager builds these through KoinWorkerFactory; each gets its WorkerParameters as the
 * definition's parameter.
 */
val workersModule = module {
    // Arguments follow each worker's constructor order; every get() resolves by type, so a missing
    // definition fails when that worker is created.
    worker { params -> DownloadFileWorker(androidContext(), get(), params.get()) }
    worker { params -> ImportContactsWorker(androidContext(), get(), get(), get(), params.get()) }
    worker { params -> ActivitiesWorker(androidContext(), get(), get(), get(), get(), params.get()) }
    // NotificationWorker needs only the context and its parameters.
    worker { params -> NotificationWorker(androidContext(), params.get()) }
}
