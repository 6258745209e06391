// Stands in for the app's server: e-mail sent from the app (messages, threads, read and starred
// marks, templates and their merge, the sending accounts), e-mail tracking (opens recorded through
// the tracking link each tracked message carries), and web forms with their responses (a response
// arrives through the form's public submit address, as from a visitor's browser).
package com.prilelin.client.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse

private fun Store.participant(c: Call, p: JsonObject?): JsonObject {
    val identifier = p?.str("identifier") ?: p?.str("external_id") ?: ""
    val contact = contacts.of(c.company).firstOrNull { contact ->
        contact.objOf("fields")?.arrOf("email")?.any { it.asJsonObject.str("value").equals(identifier, ignoreCase = true) } == true
    }
    return obj("name" to (p?.str("name")?.takeIf { it.isNotEmpty() } ?: contact?.let { contactName(it) } ?: identifier),
        "contact_id" to (contact?.str("id") ?: ""), "external_id" to identifier, "avatar_url" to contact?.str("avatar_url"))
}

private fun summary(body: String?): String = body.orEmpty().replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim().take(120)

private fun Store.messageOut(m: JsonObject): JsonObject = m.publicObj().apply {
    addProperty("summary", summary(m.str("body")))
    add("flags", arr(listOfNotNull(if (m.bool("_read") == true) "is_read" else null, if (m.bool("_starred") == true) "is_starred" else null)))
    // A tracked message can be muted by its thread; the period is the sender's mute of that thread.
    add("mute_info", m.str("tracked_id")?.let { tracked ->
        val criteria = listOf(obj("criteria_type" to "thread_id", "value" to m.str("thread_id")))
        val period = settingsOf(m.str("_sender").orEmpty()).arrOf("muted")?.map { it.asJsonObject }
            ?.lastOrNull { it.arrOf("criteria")?.any { group -> group.isJsonArray && group.asJsonArray == arr(criteria) } == true }?.str("period")
        obj("mute_periods" to listOf(obj("tracked_id" to tracked, "period" to period, "criteria" to criteria)))
    })
    add("allowed_actions", arr(listOf("delete", "star")))
}

private fun Store.threadMessages(c: Call, threadId: String) = threadMessages(c.company, threadId)

private fun Store.threadMessages(company: String, threadId: String) =
    messages.of(company).filter { it.str("thread_id") == threadId && it.bool("_deleted") != true }.sortedBy { it.str("timestamp") }

/** The threads a contact took part in, as timeline entries keyed by their last message. */
internal fun Store.contactMessageProceedings(company: String, contactId: String): List<Pair<String, JsonObject>> =
    messages.of(company).filter { m -> m.bool("_deleted") != true &&
        (listOf(m.objOf("sender")) + (m.arrOf("receivers")?.map { it.asJsonObject } ?: emptyList())).any { it?.str("contact_id") == contactId }
    }.groupBy { it.str("thread_id") }.map { (_, list) ->
        val thread = threadSummary(threadMessages(company, list.first().str("thread_id").orEmpty()))
        val stamp = list.maxOf { it.str("timestamp").orEmpty() }
        // A thread of several messages is a "thread" entry, one message a "message".
        val type = if (thread.get("messages_count").asInt > 1) Catalogue.activityType("thread", "Thread", "message", false) else Catalogue.activityType("message", "Message", "message", false)
        stamp to obj("proceeding_id" to thread.str("thread_id"), "proceeding_type" to type,
            "feed_tstamp" to stamp, "details" to obj("thread" to thread, "allowed_actions" to listOf("delete", "star")))
    }

private fun Store.threadSummary(list: List<JsonObject>): JsonObject {
    val last = list.last()
    return obj(
        "source" to last.str("source"), "subject" to list.first().str("subject"), "summary" to summary(last.str("body")),
        "thread_id" to last.str("thread_id"), "has_attachments" to list.any { (it.arrOf("attachments")?.size() ?: 0) > 0 },
        "is_private" to false, "is_read" to list.all { it.bool("_read") == true }, "is_starred" to list.any { it.bool("_starred") == true },
        "messages_count" to list.size,
        "last_message_summary" to obj("sender" to last.get("sender"), "receivers" to last.get("receivers"), "timestamp" to last.str("timestamp"),
            "message_id" to last.str("message_id"), "message_providers_id" to last.str("message_id")),
        "all_participants" to (list.flatMap { m -> listOf(m.objOf("sender")!!) + m.arrOf("receivers")!!.map { it.asJsonObject } }
            .distinctBy { it.str("external_id") }),
    )
}

private fun Store.setMessageFlag(c: Call, key: String, value: Boolean): MockResponse {
    val m = messages.inCompany(c.p("messageId"), c.company) ?: return notFound("message")
    m.addProperty(key, value)
    return done()
}

private fun Store.webformOut(form: JsonObject, c: Call): JsonObject {
    val responses = webformResponses.of(c.company).filter { it.str("_form") == form.str("form_id") }
    val assignees = c.q("responses_assignees")?.split(",")?.filter { it.isNotEmpty() }
    val statuses = c.q("responses_statuses")?.split(",")?.filter { it.isNotEmpty() }
    val filtered = responses.filter { r ->
        (assignees == null || r.str("_assignee") in assignees) && (statuses == null || r.str("status") in statuses)
    }
    return form.publicObj().apply {
        add("owner", toJson(userRef(form.str("_owner"))))
        add("statistics", obj("last_response_timestamp" to responses.maxOfOrNull { it.str("received_at").orEmpty() },
            "new_responses_count" to responses.count { it.str("status") == "New" }, "responses_count" to responses.size,
            "filtered_responses_count" to filtered.size))
    }
}

private fun Store.responseOut(r: JsonObject): JsonObject = r.publicObj().apply {
    add("assignee", toJson(userRef(r.str("_assignee"))))
    add("linked_contact", r.str("_contact")?.let { contacts[it] }?.let { relatedContact(it) })
}

/** A company's first web form, set up at sign-up like its pipelines. */
internal fun Store.seedWebform(company: String, ownerId: String) {
    val id = newId()
    val fields = listOf("first name" to "string", "last name" to "string", "email" to "string", "message" to "long_string").map { (name, kind) ->
        obj("field_id" to newId(), "archived_at" to null, "field_definition" to obj("field_name" to name, "label" to name.replaceFirstChar { it.uppercase() },
            "field_type" to kind, "required" to (name == "email"), "default_value" to null, "help_text" to null,
            "icon_id" to null, "placeholder" to null))
    }
    val details = obj("form_name" to "Contact us", "icon_id" to "form", "fields" to fields, "status_options" to listOf("New", "In progress", "Done"))
    webforms.put(id, obj("form_id" to id, "created_at" to isoNow(), "published_at" to isoNow(), "archived_at" to null,
        "draft_version" to details, "public_version" to details, "_owner" to ownerId, "_company" to company,
        "_mapping" to obj("is_completely_configured" to true, "match_rule" to "email_only")))
}

/** Whether the sender muted the message's thread, the message, its receiver's contact or address. */
private fun Store.isMuted(m: JsonObject): Boolean {
    val receiver = m.arrOf("receivers")?.firstOrNull()?.asJsonObject
    val known = setOfNotNull(m.str("tracked_id"), m.str("thread_id"), m.str("message_id"), receiver?.str("contact_id"), receiver?.str("external_id"))
    return settingsOf(m.str("_sender").orEmpty()).arrOf("muted")?.any { entry ->
        entry.asJsonObject.arrOf("criteria")?.any { group ->
            group.isJsonArray && group.asJsonArray.size() > 0 && group.asJsonArray.all { it.asJsonObject.str("value") in known }
        } == true
    } == true
}

internal fun Router.messageRoutes(s: Store) {

    get("api/v1/messages/accounts") { c ->
        ok(obj("accounts" to listOf(obj("name" to c.user.str("name"), "company" to c.user.str("company_name"), "identifier" to c.user.str("email"),
            "avatar_url" to c.user.str("avatar_url"), "email_type" to "nimble", "company_id" to c.company))))
    }

    post("api/v1/messages") { c ->
        val m = c.json.objOf("message") ?: return@post fail(400, "message is required")
        val recipients = m.arrOf("recipients")?.map { s.participant(c, it.asJsonObject) } ?: emptyList()
        if (recipients.isEmpty()) return@post fail(400, "no recipients", "Please add a recipient.")
        // A reply ("Re: ...") joins the latest thread of its subject that one of its recipients took part in, as mail threads it.
        val replyPrefix = Regex("^(re:\\s*)+", RegexOption.IGNORE_CASE)
        val thread = m.str("subject").orEmpty().takeIf { replyPrefix.containsMatchIn(it) }?.let { subject ->
            s.messages.of(c.company).lastOrNull { old -> old.bool("_deleted") != true && old.str("subject").orEmpty().replace(replyPrefix, "") == subject.replace(replyPrefix, "") &&
                (listOf(old.objOf("sender")!!) + old.arrOf("receivers")!!.map { it.asJsonObject }).any { p -> recipients.any { it.str("external_id") == p.str("external_id") } } }?.str("thread_id")
        }
        val id = s.newId()
        val tracked = if (m.bool("tracking_enabled") == true) s.newId() else null
        s.messages.put(id, obj(
            "message_id" to id, "thread_id" to (thread ?: s.newId()), "tracked_id" to tracked,
            "sender" to s.participant(c, m.objOf("sender") ?: obj("name" to c.user.str("name"), "identifier" to c.user.str("email"))),
            "receivers" to recipients,
            "ccs" to (m.arrOf("cc")?.map { s.participant(c, it.asJsonObject) } ?: emptyList()),
            "attachments" to (m.arrOf("attachments") ?: JsonArray()),
            "timestamp" to isoNow(), "body" to m.str("body").orEmpty(), "subject" to m.str("subject"),
            "source" to "nimble", "type" to "email", "folders" to listOf("sent"),
            "_read" to true, "_starred" to false, "_sender" to c.userId, "_company" to c.company,
            "_tracking_url" to tracked?.let { "${c.baseUrl}t/$it" },
        ))
        // A sent message lands on its recipients' timelines, as the e-mail would.
        recipients.mapNotNull { it.str("contact_id")?.takeIf { id -> id.isNotEmpty() } }.mapNotNull { s.contacts[it] }.forEach { contact ->
            contact.add("last_contacted", obj("type" to "message", "tstamp" to isoNow(), "deletion_tstamp" to null, "user_id" to c.userId, "object_id" to id))
        }
        done()
    }

    get("api/v1/messages/{messageId}") { c -> s.messages.inCompany(c.p("messageId"), c.company)?.takeIf { it.bool("_deleted") != true }?.let { ok(s.messageOut(it)) } ?: notFound("message") }

    get("api/v1/messages/threads/{threadId}") { c ->
        val list = s.threadMessages(c, c.p("threadId"))
        if (list.isEmpty()) notFound("thread") else ok(obj("messages" to list.map { s.messageOut(it) }, "summary" to s.threadSummary(list)))
    }

    put("api/v1/messages/{messageId}/read") { c -> s.setMessageFlag(c, "_read", true) }
    put("api/v1/messages/{messageId}/starred") { c -> s.setMessageFlag(c, "_starred", true) }
    delete("api/v1/messages/{messageId}/starred") { c -> s.setMessageFlag(c, "_starred", false) }

    // Form posts with `action` (delete, set_star, unset_star) and `_method` in the query.
    post("api/threads/{threadId}") { c ->
        val list = s.threadMessages(c, c.p("threadId"))
        if (list.isEmpty()) return@post notFound("thread")
        when (c.form("action")) {
            "delete", "trash" -> list.forEach { it.addProperty("_deleted", true) }
            "set_star" -> list.forEach { it.addProperty("_starred", true) }
            "unset_star" -> list.forEach { it.addProperty("_starred", false) }
            else -> return@post fail(400, "unknown action ${c.form("action")}")
        }
        done()
    }

    post("api/messages/{messageId}") { c ->
        val m = s.messages.inCompany(c.p("messageId"), c.company) ?: return@post notFound("message")
        when (c.form("action")) {
            "delete", "trash" -> m.addProperty("_deleted", true)
            else -> return@post fail(400, "unknown action ${c.form("action")}")
        }
        done()
    }

    get("api/v1/messages/templates") { c -> ok(obj("templates" to s.templates.of(c.company).map { t -> t.publicObj().apply { add("owner", toJson(s.userRef(t.str("_owner")))) } })) }

    // Fills {first name}, {{last name}} ... from the contact's fields.
    put("api/v1/messages/templates/merge") { c ->
        val contact = s.contacts.inCompany(c.json.str("contact_id").orEmpty(), c.company)
        val content = c.json.objOf("content") ?: JsonObject()
        fun merge(text: String?): String = Regex("\\{\\{?\\s*([a-zA-Z_ ]+?)\\s*}}?").replace(text.orEmpty()) { match ->
            val name = match.groupValues[1].replace('_', ' ').lowercase()
            if (name == "full name" || name == "name") contact?.let { contactName(it) }.orEmpty()
            else contact?.objOf("fields")?.arrOf(name)?.firstOrNull()?.asJsonObject?.str("value") ?: ""
        }
        ok(obj("subject" to merge(content.str("subject")), "body" to merge(content.str("body")),
            "cc" to (content.arrOf("cc") ?: JsonArray()), "bcc" to (content.arrOf("bcc") ?: JsonArray())))
    }

    // The tracking link a tracked message carries: each load records an open and tells the sender.
    get("t/{trackedId}", open = true) { c ->
        val m = s.messages.rows.values.firstOrNull { it.str("tracked_id") == c.p("trackedId") } ?: return@get notFound("message")
        val receiver = m.arrOf("receivers")?.firstOrNull()?.asJsonObject
        val client = obj("client" to "browser", "os" to "unknown", "platform" to "web", "client_hr" to (c.request.getHeader("User-Agent") ?: "Browser"), "os_hr" to "Unknown")
        val contact = receiver?.str("contact_id")?.let { s.contacts[it] }?.let { s.relatedContact(it) }
        val event = obj("date" to isoNow(), "who" to receiver?.str("name"), "subject" to m.str("subject"), "type" to "open", "client" to client,
            "details" to obj("clicked_link" to "", "clicked_link_text" to ""), "contact_info" to contact, "human_readable_location" to null,
            "message_id" to m.str("message_id"), "thread_id" to m.str("thread_id"), "tracked_id" to m.str("tracked_id"))
        (m.arrOf("_events") ?: JsonArray().also { m.add("_events", it) }).add(event)
        // No notice when the sender muted this thread, message, contact or address.
        if (s.isMuted(m)) return@get MockResponse().setResponseCode(200).setHeader("Content-Type", "image/gif").setBody("GIF89a")
        val id = s.newId()
        s.notifications.put(id, obj("id" to id, "type" to "message_opened", "timestamp" to isoNow(), "is_read" to false,
            "details" to obj("opened_when" to isoNow(), "message_id" to m.str("message_id"), "thread_id" to m.str("thread_id"),
                "contact_info" to contact, "client_info" to client, "human_readable_location" to null, "text" to null, "url" to null, "sent_summary" to obj("subject" to m.str("subject"))),
            "mute_criteria" to listOf(obj("mute_type" to "thread", "criteria" to listOf(obj("criteria_type" to "tracked_id", "value" to m.str("tracked_id"))))),
            "_user" to m.str("_sender"), "_company" to m.str("_company")))
        MockResponse().setResponseCode(200).setHeader("Content-Type", "image/gif").setBody("GIF89a")
    }

    get("api/v1/messages/tracked_ids/{trackedId}/tracking") { c ->
        val m = s.messages.of(c.company).firstOrNull { it.str("tracked_id") == c.p("trackedId") } ?: return@get notFound("tracked message")
        ok(obj("report" to obj("event_flow" to obj("events" to (m.arrOf("_events") ?: JsonArray())))))
    }

    // The filter: messages to one receiver (singular), to several (bulk), and only muted ones.
    get("api/v1/messages/tracking") { c ->
        val events = s.messages.of(c.company).filter { it.str("_sender") == c.userId }
            .filter { m -> c.qBool(if ((m.arrOf("receivers")?.size() ?: 0) > 1) "include_bulk" else "include_singular") != false }
            .filter { m -> c.qBool("only_muted") != true || s.isMuted(m) }
            .flatMap { m -> m.arrOf("_events")?.map { it.asJsonObject } ?: emptyList() }
            .sortedByDescending { it.str("date") }.take(c.qInt("limit", Int.MAX_VALUE))
        ok(obj("events" to events))
    }

    // Web forms.
    get("api/v1/webforms") { c -> ok(obj("webforms" to s.webforms.of(c.company).map { s.webformOut(it, c) })) }

    get("api/v1/webforms/{companyId}/{webformId}") { c ->
        s.webforms.inCompany(c.p("webformId"), c.company)?.let { ok(s.webformOut(it, c)) } ?: notFound("web form")
    }

    get("api/v1/webforms/{webformId}/contacts_mapping") { c ->
        s.webforms.inCompany(c.p("webformId"), c.company)?.let { ok(it.objOf("_mapping")!!) } ?: notFound("web form")
    }

    get("api/v1/webforms/{webformId}/responses") { c ->
        val page = c.qInt("page", 1)
        val perPage = c.qInt("per_page", 30)
        val all = s.webformResponses.of(c.company).filter { it.str("_form") == c.p("webformId") }.sortedByDescending { it.str("received_at") }
        ok(obj("responses" to all.page(page, perPage).map { s.responseOut(it) },
            "next_page" to if (page * perPage < all.size) obj("next_id" to (page + 1).toString(), "next_tstamp" to all[page * perPage].str("received_at")) else null))
    }

    get("api/v1/webforms/{webformId}/responses/{responseId}") { c ->
        s.webformResponses.inCompany(c.p("responseId"), c.company)?.let { ok(s.responseOut(it)) } ?: notFound("response")
    }

    put("api/v1/webforms/{webformId}/responses/assign") { c ->
        c.json.strings("response_ids").mapNotNull { s.webformResponses.inCompany(it, c.company) }.forEach { it.add("_assignee", c.json.get("assignee_id")) }
        done()
    }

    put("api/v1/webforms/{webformId}/responses/status") { c ->
        c.json.strings("response_ids").mapNotNull { s.webformResponses.inCompany(it, c.company) }.forEach { it.addProperty("status", c.json.str("status")) }
        done()
    }

    get("api/v1/webforms/{webformId}/report") { c ->
        val byDay = s.webformResponses.of(c.company).filter { it.str("_form") == c.p("webformId") }
            .groupBy { it.str("received_at").orEmpty().take(10) }
        ok(obj("per_day_reports" to byDay.toSortedMap().map { (day, list) -> obj("day" to day, "responses_count" to list.size) }))
    }

    // Makes a contact from the response's answers, matched to the form's fields by name.
    post("api/v1/webforms/{webformId}/responses/{responseId}/contact") { c ->
        val r = s.webformResponses.inCompany(c.p("responseId"), c.company) ?: return@post notFound("response")
        val fields = JsonObject()
        r.arrOf("response_values")?.map { it.asJsonObject }?.forEach { v ->
            val name = v.objOf("field")?.objOf("field_definition")?.str("field_name") ?: return@forEach
            if (Catalogue.def(name) != null) fields.add(name, arr(listOf(obj("label" to name, "modifier" to (Catalogue.def(name)?.modifiers?.firstOrNull() ?: ""), "value" to v.str("value")))))
        }
        val contact = s.newContact(c, "person", fields)
        r.addProperty("_contact", contact.str("id"))
        ok(s.responseOut(r))
    }

    put("api/v1/webforms/{webformId}/responses/{responseId}/contact") { c ->
        val r = s.webformResponses.inCompany(c.p("responseId"), c.company) ?: return@put notFound("response")
        s.contacts.inCompany(c.json.str("contact_id").orEmpty(), c.company) ?: return@put notFound("contact")
        r.addProperty("_contact", c.json.str("contact_id"))
        done()
    }

    delete("api/v1/webforms/{webformId}/responses/{responseId}/contact") { c ->
        val r = s.webformResponses.inCompany(c.p("responseId"), c.company) ?: return@delete notFound("response")
        r.remove("_contact")
        done()
    }

    // The form's public submit address: a JSON object of answers keyed by field name.
    post("forms/{webformId}", open = true) { c ->
        val form = s.webforms[c.p("webformId")] ?: return@post notFound("web form")
        val fields = form.objOf("public_version")?.arrOf("fields")?.map { it.asJsonObject } ?: emptyList()
        val id = s.newId()
        s.webformResponses.put(id, obj("response_id" to id, "received_at" to isoNow(), "status" to "New", "linked_contact_error" to null,
            "response_values" to fields.map { f -> obj("field" to f, "value" to c.json.str(f.objOf("field_definition")?.str("field_name").orEmpty())) },
            "_form" to form.str("form_id"), "_company" to form.str("_company")))
        ok(obj("response_id" to id))
    }
}
