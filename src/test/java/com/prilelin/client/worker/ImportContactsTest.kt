/*
 * Runs a phone-contacts import from end to end. A fake contacts provider supplies Carol in group 7
 * and her vCard. ImportContactsUseCase enqueues an ImportContactsWorker job, and the worker, run
 * with its stored input, talks to the test server. The test first checks the vCard the repository
 * builds for group 7, then drains the server's recorded requests so that only the worker's
 * requests are searched for the upload call. Success is judged by the worker result, the stored
 * import status and Carol appearing in the server's contact list.
 */
package com.prilelin.client.worker

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import com.prilelin.client.domain.entities.ImportContactStatusType
import com.prilelin.client.domain.entities.PhoneGroupEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.repositories.ContactImportRepository
import com.prilelin.client.domain.usecases.ImportContactsUseCase
import com.prilelin.client.worker.import_.ImportContactsWorker
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ImportContactsTest {
    private val app = SignedInApp("import@example.com")

    @After
    fun close() = app.close()

    @Test
    fun `the phone's contacts of the chosen group are put in a vCard, uploaded and imported`() {
        // Registers PhoneContacts under the contacts authority so the app's contact queries reach
        // it; it must be in place before the import starts.
        Robolectric.setupContentProvider(PhoneContacts::class.java, ContactsContract.AUTHORITY)
        app.signIn()

        // Group 7 matches the only group PhoneContacts answers for.
        app.get<ImportContactsUseCase>()(listOf(PhoneGroupEntity(7, "Friends")), listOf(TagEntity(tag = "phone"))).blockingAwait()
        val queued = WorkManager.getInstance(app.app).getWorkInfosByTag(ImportContactsWorker.TAG_IMPORT_WORKER).get().single()
        val spec = Executors.newSingleThreadExecutor().submit<WorkSpec> {
            WorkManagerImpl.getInstance(app.app).workDatabase.workSpecDao().getWorkSpec(queued.id.toString())
        }.get()

        val vcard = app.get<ContactImportRepository>().getContactsVcardFile(longArrayOf(7), emptyList()).blockingGet()
        assertTrue(File(vcard.first).readText().contains("FN:Carol Phone"))
        // The second element lists the contact ids put in the vCard, 41 being Carol's.
        assertEquals(listOf("41"), vcard.second)
        val worker = app.worker(ImportContactsWorker::class.java, spec.input)
        // Empties the server's request queue with a zero wait, so the search below sees only
        // requests made from here on.
        while (app.server.takeRequest(0, TimeUnit.SECONDS) != null) Unit
        // runCatching holds back any failure of the worker so the upload request is checked first;
        // getOrThrow rethrows it below.
        val result = runCatching { worker.createWork().blockingGet() }

        // The worker sends the phone's vCard: it asks the server for an upload target for it, puts
        // the bytes to the https storage address built from the target's form_data, and has the
        // server import them; Carol is then one of the server's contacts.
        val upload = generateSequence { app.server.takeRequest(0, TimeUnit.SECONDS) }
            .first { it.path == "/api/files/azure/upload" }
        assertTrue(upload.body.readUtf8().contains(".vcf"))
        assertEquals(ListenableWorker.Result.success(), result.getOrThrow())
        // The status string only has to begin with Synced; anything after that is not checked.
        assertTrue(app.get<ContactImportRepository>().getImportContactStatus().blockingGet().startsWith(ImportContactStatusType.Synced.toString()))
        // The contact list is fetched with the app's own OkHttpClient.
        val contacts = app.get<OkHttpClient>().newCall(Request.Builder().url(app.server.url("/api/v1/contacts")).build()).execute()
        assertTrue(contacts.body!!.string().contains("Carol"))
    }

    companion object {
        @JvmStatic @BeforeClass
        fun startServer() = SignedInApp.startServer()

        @JvmStatic @AfterClass
        fun stopServer() = SignedInApp.stopServer()
    }
}

/** The phone's contacts for the test: Carol in group 7, with her vCard; sync state kept as given. */
class PhoneContacts : ContentProvider() {
    /**
     * Holds the last value written through insert and is returned by queries on any other path; it
     * is null until then.
     */
    private var syncState: String? = null

    override fun onCreate() = true

    /**
     * Dispatches on the URI path and on plain substrings of the selection. /data answers with
     * Carol's contact id 41 only when the selection names group 7. /raw_contacts returns raw
     * contact 410 at version 3 only when it names contact 41. Any other path returns the stored
     * sync state as one row, or no rows when none was stored.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val path = uri.path.orEmpty()
        return when {
            path.startsWith("/data") -> MatrixCursor(arrayOf(ContactsContract.Data.CONTACT_ID, ContactsContract.Data.LOOKUP_KEY))
                .apply { if (selection.orEmpty().contains("IN(7)")) addRow(arrayOf("41", "carol-key")) }
            path.startsWith("/raw_contacts") -> MatrixCursor(arrayOf(ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts._ID, ContactsContract.RawContacts.VERSION))
                .apply { if (selection.orEmpty().contains("IN(41)")) addRow(arrayOf("41", "410", "3")) }
            else -> MatrixCursor(arrayOf(ContactsContract.SyncState.DATA)).apply { syncState?.let { addRow(arrayOf(it)) } }
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // A fresh temp file is written on each call, so every open sees the whole card from the
        // start.
        val card = File.createTempFile("carol", ".vcf")
        card.writeText("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Phone;Carol;;;\r\nFN:Carol Phone\r\nEMAIL;TYPE=WORK:carol@example.com\r\nEND:VCARD\r\n")
        return ParcelFileDescriptor.open(card, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // Keeps only the SyncState.DATA value, replacing any earlier one, and hands the given uri
        // back as the new row's address.
        syncState = values?.getAsString(ContactsContract.SyncState.DATA)
        return uri
    }

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
