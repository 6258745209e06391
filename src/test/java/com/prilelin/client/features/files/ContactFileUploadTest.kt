package com.prilelin.client.features.files

import com.google.gson.JsonParser
import com.prilelin.client.JobsTestSetup
import java.io.File
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A file attached on a contact's files screen: FilesFeature sends it through the app's use case,
 * RemoteFileUploadRepository and networkModule's clients to the upload target the stand-in server
 * hands out, attaches it to the contact and lists it; the stored bytes come back at its link.
 */
@RunWith(RobolectricTestRunner::class)
class ContactFileUploadTest : JobsTestSetup() {

    @Test
    fun `a file attached to a contact is uploaded, listed in its files and served at its link`() {
        val contactId = call("POST", "api/v1/contact", """{"record_type":"person","fields":{"first name":[{"value":"Bob","modifier":""}]}}""")
            .let { JsonParser.parseString(it).asJsonObject }.let { (it.get("resources")?.asJsonArray?.get(0)?.asJsonObject ?: it).get("id").asString }
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "notes.txt").apply { writeText("Call Bob on Monday") }
        val feature = koin.get<FilesFeature> { parametersOf(contactId) }

        feature.accept(FilesFeature.Wish.UploadFile(file.path))
        val end = System.currentTimeMillis() + 15_000
        while (feature.state.files.isEmpty() && feature.state.error == null && System.currentTimeMillis() < end) idle(100)

        assertNull(feature.state.error)
        val listed = feature.state.files.single()
        assertEquals("notes.txt", listed.fileName)
        assertEquals("Call Bob on Monday", http.newCall(Request.Builder().url(listed.link!!).build()).execute().body!!.string())
    }
}
