// Stands in for the app's server: upload targets (their storage is BlobStorage), downloads, and
// the files attached to a contact.
package com.prilelin.client.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Base64
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

private fun Store.newUpload(c: Call): JsonObject {
    val id = newId()
    return uploads.put(id, obj(
        "data_id" to id,
        "file_name" to c.json.str("file_name"),
        "file_size" to c.json.long("file_size"),
        "content_type" to (c.json.str("content_type") ?: "application/octet-stream"),
        "_owner" to c.userId,
        "_company" to c.company,
        "_sas_token" to newToken(),
        "_file_url" to "${c.baseUrl}files/$id",
        "_created" to isoNow(),
    ))
}

private fun Store.uploadTarget(upload: JsonObject, c: Call): JsonObject {
    val formData = BlobStorage.target(this, upload, java.net.URI(c.baseUrl).host, upload.str("_sas_token").orEmpty())
    return obj("upload_target" to obj(
        "url" to "https://${formData.str("storage_host")}/${formData.str("container_name")}/${formData.str("blob_name")}",
        "file_url" to upload.str("_file_url"),
        "form_data" to formData,
        "data_id" to upload.str("data_id"),
    ))
}

/** A file as FileMetadataEntity reads it. */
internal fun Store.fileMetadata(upload: JsonObject, c: Call, name: String? = null, size: Long? = null): JsonObject {
    val fileName = name ?: upload.str("file_name")
    val bytes = (size ?: upload.long("_bytes") ?: upload.long("file_size") ?: 0L).toString()
    return obj(
        "file_id" to upload.str("data_id"), "file_name" to fileName, "name" to fileName,
        "file_size" to bytes, "bytes" to bytes, "mime_type" to upload.str("content_type"),
        "uploaded_at" to isoNow(), "updated" to isoNow(), "uploader" to userRef(c.userId),
        "updated_by" to c.userId, "link" to upload.str("_file_url"),
    )
}

internal fun Store.attachFile(c: Call, contact: JsonObject, dataId: String, name: String?, size: Long?) {
    val upload = uploads[dataId] ?: return
    val list = contact.arrOf("_files") ?: JsonArray().also { contact.add("_files", it) }
    list.add(fileMetadata(upload, c, name, size))
}

/** A contact's files as timeline entries, keyed by when they were added. */
internal fun Store.contactFileProceedings(contactId: String): List<Pair<String, JsonObject>> =
    (contacts[contactId]?.arrOf("_files") ?: JsonArray()).map { it.asJsonObject }.map { file ->
        file.str("uploaded_at").orEmpty() to obj(
            "proceeding_id" to file.str("file_id"),
            "proceeding_type" to Catalogue.activityType("contact_attachment", "File", "file", false),
            "feed_tstamp" to file.str("uploaded_at"),
            "details" to obj(
                "id" to file.str("file_id"),
                "data" to obj("name" to file.str("file_name"), "link" to file.str("link"), "mime_type" to file.str("mime_type"),
                    "attachment_type" to "file", "attachment_bytes" to (file.str("bytes")?.toLongOrNull() ?: 0L)),
                "updated_by" to file.get("uploader"),
                "updated_tstamp" to file.str("uploaded_at"),
            ),
        )
    }

internal fun Router.fileRoutes(s: Store) {

    post("api/files/azure/upload") { c -> ok(s.uploadTarget(s.newUpload(c), c)) }

    post("api/v1/contacts/{contactId}/files/upload") { c ->
        s.contacts.inCompany(c.p("contactId"), c.company) ?: return@post notFound("contact")
        ok(s.uploadTarget(s.newUpload(c), c))
    }

    get("files/{dataId}", open = true) { c ->
        val upload = s.uploads[c.p("dataId")] ?: return@get notFound("file")
        val content = upload.str("_content") ?: return@get notFound("file content")
        MockResponse().setResponseCode(200)
            .setHeader("Content-Type", upload.str("content_type") ?: "application/octet-stream")
            .setHeader("Content-Disposition", "attachment; filename=\"${upload.str("file_name")}\"")
            .setBody(Buffer().write(Base64.getDecoder().decode(content)))
    }

    post("api/v1/contacts/{contactId}/files") { c ->
        val contact = s.contacts.inCompany(c.p("contactId"), c.company) ?: return@post notFound("contact")
        c.json.arrOf("files")?.forEach { e ->
            val f = e.asJsonObject
            s.attachFile(c, contact, f.str("data_id").orEmpty(), f.str("file_name"), f.long("file_size"))
        }
        s.touch(contact, c)
        done()
    }

    get("api/v1/contacts/{contactId}/files") { c ->
        val contact = s.contacts.inCompany(c.p("contactId"), c.company) ?: return@get notFound("contact")
        ok(obj("files" to (contact.arrOf("_files") ?: JsonArray()).map { obj("metadata" to it, "source" to "uploaded_azure") }))
    }

    get("api/v1/contacts/{contactId}/files/{fileId}/url") { c ->
        val contact = s.contacts.inCompany(c.p("contactId"), c.company) ?: return@get notFound("contact")
        val file = contact.arrOf("_files")?.map { it.asJsonObject }?.firstOrNull { it.str("file_id") == c.p("fileId") }
            ?: return@get notFound("file")
        ok(obj("url" to file.str("link")))
    }
}
