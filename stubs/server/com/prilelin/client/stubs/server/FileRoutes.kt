// Stands in for the app's server and for the file storage its upload URLs point at: upload
// targets, the PUT of a file's bytes (UploadFilesWebApi), downloads, and the files attached to a
// contact.
package com.prilelin.client.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Base64
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

private fun Store.newUpload(c: Call): JsonObject {
    val id = newId()
    val base = c.baseUrl
    return uploads.put(id, obj(
        "data_id" to id,
        "file_name" to c.json.str("file_name"),
        "file_size" to c.json.long("file_size"),
        "content_type" to (c.json.str("content_type") ?: "application/octet-stream"),
        "_owner" to c.userId,
        "_company" to c.company,
        "_upload_url" to "${base}uploads/$id",
        "_file_url" to "${base}files/$id",
        "_created" to isoNow(),
    ))
}

private fun uploadTarget(upload: JsonObject) = obj("upload_target" to obj(
    "url" to upload.str("_upload_url"),
    "file_url" to upload.str("_file_url"),
    "form_data" to JsonObject(),
    "data_id" to upload.str("data_id"),
))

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

    post("api/files/azure/upload") { c -> ok(uploadTarget(s.newUpload(c))) }

    post("api/v1/contacts/{contactId}/files/upload") { c ->
        s.contacts.inCompany(c.p("contactId"), c.company) ?: return@post notFound("contact")
        ok(uploadTarget(s.newUpload(c)))
    }

    // Where the upload URL points: the app PUTs the bytes here with its blob headers and no token.
    put("uploads/{dataId}", open = true) { c ->
        val upload = s.uploads[c.p("dataId")] ?: return@put notFound("upload")
        val bytes = c.request.body.clone().readByteArray()
        upload.addProperty("_content", Base64.getEncoder().encodeToString(bytes))
        upload.addProperty("_bytes", bytes.size.toLong())
        c.request.getHeader("Content-Type")?.let { if (upload.str("content_type") == null) upload.addProperty("content_type", it) }
        MockResponse().setResponseCode(201)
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
