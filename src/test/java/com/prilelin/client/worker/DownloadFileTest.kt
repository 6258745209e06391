/*
 * Follows a file download from FileRepository to the platform DownloadManager. downloadFile
 * enqueues one DownloadFileWorker job, and the test reads that job's stored input from
 * WorkManager's database and runs the worker with it. The last request recorded by Robolectric's
 * DownloadManager shadow must then carry the same URL, plus the access token in its Authorization
 * header.
 */
package com.prilelin.client.worker

import android.app.DownloadManager
import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import com.prilelin.client.domain.repositories.AuthRepository
import com.prilelin.client.domain.repositories.FileRepository
import com.prilelin.client.worker.donwloads.DownloadFileWorker
import java.util.concurrent.Executors
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DownloadFileTest {
    private val app = SignedInApp("download@example.com")

    @After
    fun close() = app.close()

    @Test
    fun `a file download is queued as DownloadFileWorker, which hands it with the token to DownloadManager`() {
        app.signIn()
        val url = app.server.url("/files/f-1").toString()
        app.get<FileRepository>().downloadFile(url, "offer.pdf", "application/pdf").blockingAwait()
        val queued = WorkManager.getInstance(app.app).getWorkInfosByTag(DownloadFileWorker.TAG_DOWNLOAD_FILE_WORKER).get().single()
        // The lookup runs off the main thread because Room rejects main-thread queries by default.
        val spec = Executors.newSingleThreadExecutor().submit<WorkSpec> {
            WorkManagerImpl.getInstance(app.app).workDatabase.workSpecDao().getWorkSpec(queued.id.toString())
        }.get()

        assertEquals(ListenableWorker.Result.success(), app.worker(DownloadFileWorker::class.java, spec.input).doWork())

        val downloads = shadowOf(app.app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // requestCount - 1 selects the most recently enqueued request.
        val request = shadowOf(downloads.getRequest(downloads.requestCount - 1L))
        assertEquals(url, request.uri.toString())
        // The header value must equal the raw access token, with nothing added before it.
        assertEquals(app.get<AuthRepository>().getAccessToken(), request.requestHeaders.single { it.first == "Authorization" }.second)
    }

    companion object {
        @JvmStatic @BeforeClass
        fun startServer() = SignedInApp.startServer()

        @JvmStatic @AfterClass
        fun stopServer() = SignedInApp.stopServer()
    }
}
