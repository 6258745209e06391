// Stands in for the app's server: tasks, events, calls, contact notes and custom activities (with
// their types and comments), the activity feed the agenda and calendar read, a contact's or deal's
// timeline (proceedings) and overdue list, and the agenda widgets.
//
// Every kind is stored as one record with the same keys (`_kind`, name, description, owner,
// assignee, scheduled and completed times, related contacts and deals, tags, comments) and is
// written out in the shape the app reads for that kind.
package com.prilelin.client.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse

/**
 * Creation goes through newActivity, which files a record under a new id with the caller's company
 * and with the caller as owner and assignee; applyCommon, applyEvent or applyCall then copies the
 * body in, each route naming its own request keys for the shared fields. Lookups go through
 * findActivity, which drops any "<type>|" prefix, keeps to the caller's company and, given a kind,
 * refuses records of another kind. Replies come from the *Out writers, activityOut nesting the
 * kind's own shape under details. The feed, proceedings, overdue and tasks lists filter the
 * company's records by query parameters, sort them and, except the feed, cut them to a limit or
 * page.
 */
internal const val TASK = "task"
internal const val EVENT = "event"
internal const val CALL = "call"
internal const val NOTE = "contact_note"
internal const val CUSTOM = "custom"

internal fun Store.activityType(company: String, typeId: String?): JsonObject =
    activityTypes["$company:$typeId"] ?: activityTypes.inCompany(typeId.orEmpty(), company)
    ?: Catalogue.activityType(typeId.orEmpty(), typeId.orEmpty(), "custom", true)

private fun Store.typeOf(a: JsonObject): JsonObject = activityType(a.str("_company").orEmpty(), a.str("type_id"))

private fun Store.comments(a: JsonObject): JsonArray = arr((a.arrOf("comments") ?: JsonArray()).map { e ->
    val comment = e.asJsonObject
    obj("author" to userRef(comment.str("_author")), "created" to comment.str("created"), "text" to comment.str("text"),
        "updated" to comment.str("updated"), "comment_id" to comment.str("comment_id"))
})

private fun Store.relatedContacts(a: JsonObject): List<JsonObject> =
    a.strings("related_contacts").mapNotNull { contacts[it] }.map { relatedContact(it) }

private fun tags(a: JsonObject) = a.strings("tags").map { tagOf(it) }

/** The task as TaskEntity reads it. */
internal fun Store.taskOut(a: JsonObject): JsonObject = obj(
    "id" to a.str("id"),
    "subject" to a.str("name"),
    "notes" to a.str("description"),
    "starred" to (a.bool("is_important") ?: false),
    "completed" to (a.str("completed_tstamp") != null),
    "created" to a.str("created"),
    "owner" to userRef(a.str("owner_id")),
    "related" to obj("contacts" to relatedContacts(a), "deals" to relatedDeals(a), "new_deals" to relatedNewDeals(a)),
    "comments" to comments(a),
    "owner_id" to a.str("owner_id"),
    "completed_time" to a.str("completed_tstamp"),
    "due_date" to a.str("scheduled_tstamp"),
    "is_important" to (a.bool("is_important") ?: false),
    "assigned_to" to userRef(a.str("assigned_to")),
    "tags" to tags(a),
)

private fun Store.attendees(a: JsonObject): List<JsonObject> = (a.arrOf("attendee") ?: JsonArray()).map { e ->
    val id = e.asJsonObject.str("id").orEmpty()
    val contact = contacts[id]
    obj("id" to id, "name" to (contact?.let { contactName(it) } ?: id),
        "company" to contact?.objOf("fields")?.arrOf("parent company")?.firstOrNull()?.asJsonObject?.str("value"),
        "contact_id" to contact?.str("id"), "avatar_url" to contact?.str("avatar_url"))
}

/** The event as EventEntity reads it. */
internal fun Store.eventOut(a: JsonObject): JsonObject = obj(
    "id" to a.str("id"),
    "summary" to a.str("name"),
    "description" to a.str("description"),
    "created" to a.str("created"),
    "updated" to a.str("updated"),
    "location" to a.str("location"),
    "attendee" to attendees(a),
    "calendarColor" to "F2A84B",
    "owner" to userRef(a.str("owner_id")),
    "calendar_id" to a.str("calendar_id"),
    "owner_id" to a.str("owner_id"),
    "parent_id" to null,
    "is_important" to (a.bool("is_important") ?: false),
    "join_meeting_url" to a.str("join_meeting_url"),
    "meeting_notes" to a.str("meeting_notes"),
    "rdate" to null,
    "rrule" to a.str("rrule"),
    "related_deals" to relatedDeals(a),
    "new_related_deals" to relatedNewDeals(a),
    "base_occurrence" to a.objOf("base_occurrence"),
    "parent_occurrence" to a.objOf("base_occurrence"),
)

/** The call as CallEntity reads it. */
internal fun Store.callOut(a: JsonObject): JsonObject = obj(
    "name" to a.str("name"),
    "description" to a.str("description"),
    "duration" to (a.long("duration") ?: 0L),
    "created" to a.str("created"),
    "resolution" to a.get("resolution"),
    "owner" to userRef(a.str("owner_id")),
    "phone" to a.get("phone"),
    "comments" to comments(a),
    "call_id" to a.str("id"),
    "activity_type" to typeOf(a),
    "assigned_to" to userRef(a.str("assigned_to")),
    "is_important" to (a.bool("is_important") ?: false),
    "related_contacts" to relatedContacts(a),
    "related_deals" to relatedDeals(a),
    "new_related_deals" to relatedNewDeals(a),
    "completed_tstamp" to a.str("completed_tstamp"),
    "feed_tstamp" to (a.str("completed_tstamp") ?: a.str("scheduled_tstamp")),
    "scheduled_tstamp" to a.str("scheduled_tstamp"),
    "tags" to tags(a),
)

/** The note as NoteEntity reads it. */
internal fun Store.noteOut(a: JsonObject): JsonObject = obj(
    "id" to a.str("id"),
    "note" to a.str("name"),
    "created" to a.str("created"),
    "updated" to a.str("updated"),
    "contacts" to relatedContacts(a),
    "note_preview" to a.str("description"),
    "owner_id" to a.str("owner_id"),
    "author_name" to userById(a.str("owner_id"))?.str("name"),
)

/** Any record as ActivityEntity reads it, its own shape under `details`. */
internal fun Store.activityOut(a: JsonObject): JsonObject {
    val kind = a.str("_kind")
    return obj(
        "name" to a.str("name"),
        "description" to a.str("description"),
        "created" to a.str("created"),
        "owner" to userRef(a.str("owner_id")),
        "comments" to comments(a),
        "activity_id" to a.str("id"),
        "activity_type" to typeOf(a),
        "assigned_to" to userRef(a.str("assigned_to")),
        "is_important" to (a.bool("is_important") ?: false),
        "related_contacts" to relatedContacts(a),
        "related_deals" to relatedDeals(a),
        "new_related_deals" to relatedNewDeals(a),
        "completed_tstamp" to a.str("completed_tstamp"),
        "scheduled_tstamp" to a.str("scheduled_tstamp"),
        "details" to when (kind) {
            TASK -> taskOut(a)
            EVENT -> eventOut(a)
            CALL -> callOut(a)
            NOTE -> noteOut(a)
            else -> JsonObject()
        },
        "tags" to tags(a),
    )
}

internal fun Store.replaceRelatedContact(a: JsonObject, from: String, to: String) {
    val ids = a.strings("related_contacts")
    if (from in ids) a.add("related_contacts", arr(ids.map { if (it == from) to else it }.distinct()))
}

private fun Store.newActivity(c: Call, kind: String, typeId: String): JsonObject {
    val id = newId()
    val now = isoNow()
    return activities.put(id, obj(
        "_kind" to kind, "_company" to c.company, "id" to id, "type_id" to typeId,
        "created" to now, "updated" to now, "owner_id" to c.userId, "assigned_to" to c.userId,
        "is_important" to false, "completed_tstamp" to null, "scheduled_tstamp" to null,
        "related_contacts" to emptyList<String>(), "related_deals" to emptyList<String>(),
        "tags" to emptyList<String>(), "comments" to emptyList<Any>(),
    ))
}

/** Copies the request keys the records share; a key the request leaves out keeps its value. */
private fun JsonObject.applyCommon(b: JsonObject, nameKey: String, descriptionKey: String, scheduledKey: String, completedKey: String) {
    if (b.has(nameKey)) add("name", b.get(nameKey))
    if (b.has(descriptionKey)) add("description", b.get(descriptionKey))
    if (b.has(scheduledKey)) add("scheduled_tstamp", b.get(scheduledKey))
    if (b.has(completedKey)) add("completed_tstamp", b.get(completedKey))
    if (b.has("is_important")) add("is_important", b.get("is_important"))
    b.str("assigned_to")?.takeIf { it.isNotEmpty() }?.let { addProperty("assigned_to", it) }
    if (b.has("tags")) add("tags", arr(b.strings("tags").filter { it.isNotBlank() }.distinct()))
    if (b.has("related_contacts")) add("related_contacts", arr(b.strings("related_contacts")))
    if (b.has("related_deals")) add("related_deals", arr(b.strings("related_deals")))
    b.objOf("related")?.let { related ->
        add("related_contacts", arr(related.strings("contacts")))
        add("related_deals", arr(related.strings("deals")))
    }
    addProperty("updated", isoNow())
}

private fun JsonObject.applyEvent(b: JsonObject) {
    applyCommon(b, "summary", "description", "-", "-")
    listOf("location", "rrule", "calendar_id", "join_meeting_url", "meeting_notes", "attendee").forEach { key ->
        if (b.has(key)) add(key, b.get(key))
    }
    // The contacts invited are the ones the event relates to.
    b.arrOf("attendee")?.let { attendees -> add("related_contacts", arr(attendees.mapNotNull { it.asJsonObject.str("id") })) }
    b.objOf("base_occurrence")?.let { occurrence ->
        add("base_occurrence", occurrence)
        val start = occurrence.str("start_dtime") ?: occurrence.str("all_date")
        addProperty("scheduled_tstamp", start)
        addProperty("_end", occurrence.str("end_dtime") ?: occurrence.str("all_date_end"))
    }
}

private fun JsonObject.applyCall(b: JsonObject) {
    applyCommon(b, "name", "description", "scheduled_tstamp", "completed_tstamp")
    listOf("duration", "phone", "resolution").forEach { key -> if (b.has(key)) add(key, b.get(key)) }
}

// The app names a task, call or event also as "<type>|<id>" (TaskEntity.activityId and the like).
private fun Store.findActivity(c: Call, id: String, kind: String? = null): JsonObject? =
    activities.inCompany(id.substringAfter('|'), c.company)?.takeIf { kind == null || it.str("_kind") == kind }

private fun Store.addComment(c: Call, id: String, kind: String): MockResponse {
    val a = findActivity(c, id, kind) ?: return notFound("activity")
    val now = isoNow()
    val comment = obj("comment_id" to newId(), "_author" to c.userId, "text" to c.json.str("text").orEmpty(), "created" to now, "updated" to now)
    (a.arrOf("comments") ?: JsonArray().also { a.add("comments", it) }).add(comment)
    return ok(obj("author" to userRef(c.userId), "created" to now, "text" to comment.str("text"), "updated" to now, "comment_id" to comment.str("comment_id")))
}

private fun Store.removeComment(c: Call, id: String, commentId: String, kind: String): MockResponse {
    val a = findActivity(c, id, kind) ?: return notFound("activity")
    val list = a.arrOf("comments") ?: return notFound("comment")
    val comment = list.firstOrNull { it.asJsonObject.str("comment_id") == commentId } ?: return notFound("comment")
    list.remove(comment)
    return done()
}

private fun Store.setFlag(c: Call, id: String, kind: String, apply: (JsonObject) -> Unit): MockResponse {
    val a = findActivity(c, id, kind) ?: return notFound(kind)
    apply(a)
    a.addProperty("updated", isoNow())
    return done()
}

private fun Store.deleteActivity(c: Call, id: String, kind: String?): MockResponse {
    findActivity(c, id, kind) ?: return notFound("activity")
    activities.remove(id)
    return done()
}

internal fun Store.overdue(c: Call, related: (JsonObject) -> Boolean): MockResponse {
    val now = System.currentTimeMillis()
    val types = c.q("types")?.split(",")?.filter { it.isNotEmpty() }
    val found = activities.of(c.company)
        .filter { it.str("_kind") != NOTE && related(it) && it.str("completed_tstamp") == null }
        .filter { (parseIso(it.str("scheduled_tstamp")) ?: Long.MAX_VALUE) < now }
        .filter { types == null || it.str("type_id") in types }
        .sortedBy { it.str("scheduled_tstamp") }
        .take(c.qInt("limit", Int.MAX_VALUE))
    return ok(obj("activities" to found.map { activityOut(it) }))
}

/**
 * The timeline of a contact or deal, newest first: activities (direction "pending" for the ones
 * not done yet, anything else for the past ones), notes and files, paged by next_id/next_tstamp.
 */
internal fun Store.proceedings(c: Call, extra: List<Pair<String, JsonObject>>, related: (JsonObject) -> Boolean): MockResponse {
    val types = c.q("types")?.split(",")?.filter { it.isNotEmpty() }
    val pending = c.q("direction") == "pending"
    val completed = c.qBool("completed")
    val items = activities.of(c.company).filter(related).filter { a ->
        val done = a.str("completed_tstamp") != null || a.str("_kind") == NOTE ||
            (a.str("_kind") == EVENT && (parseIso(a.str("_end")) ?: 0L) < System.currentTimeMillis())
        (completed == null || completed == done) && (c.q("direction") == null || pending != done)
    }.map { a ->
        val stamp = a.str("completed_tstamp") ?: a.str("scheduled_tstamp") ?: a.str("created").orEmpty()
        Triple(a.str("id")!!, stamp, obj(
            "proceeding_id" to a.str("id"), "proceeding_type" to typeOf(a), "feed_tstamp" to stamp,
            "details" to if (a.str("_kind") == NOTE) noteOut(a) else activityOut(a),
        ))
    } + extra.filter { pending.not() }.map { (stamp, p) -> Triple(p.str("proceeding_id")!!, stamp, p) }
    // The messages' filter takes their threads too.
    val filtered = items.filter { types == null || it.third.objOf("proceeding_type")?.str("type_id").let { t -> t in types || (t == "thread" && "message" in types) } }
        .sortedWith(compareByDescending<Triple<String, String, JsonObject>> { it.second }.thenByDescending { it.first })
    val start = c.q("next_id")?.let { id -> filtered.indexOfFirst { it.first == id }.takeIf { it >= 0 } } ?: 0
    val limit = c.qInt("limit", 20)
    val page = filtered.drop(start).take(limit)
    val next = filtered.getOrNull(start + limit)
    return ok(obj("proceedings" to page.map { it.third },
        "next_page" to next?.let { obj("next_id" to it.first, "next_tstamp" to it.second) }))
}

internal fun Router.activityRoutes(s: Store) {

    get("api/v1/activities/types") { c ->
        val exclude = c.qBool("exclude_archived") ?: true
        ok(obj("activity_types" to s.activityTypes.of(c.company).filter { !exclude || it.bool("archived") != true }))
    }

    get("api/v1/activities/tags") { c ->
        val start = c.q("starts_with").orEmpty()
        val names = s.activities.of(c.company).flatMap { it.strings("tags") }.distinctBy { it.lowercase() }
            .filter { it.startsWith(start, ignoreCase = true) }.sortedBy { it.lowercase() }.take(c.qInt("limit", Int.MAX_VALUE))
        ok(obj("tags" to names.map { tagOf(it) }))
    }

    // The feed of the agenda and calendar: activities scheduled between next_tstamp and until_tstamp.
    get("api/v1/activities") { c ->
        fun list(name: String) = c.q(name)?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
        val types = list("types")
        val calendars = list("events__calendar_ids")
        val users = list("users")
        val tags = list("tags")
        val from = parseIso(c.q("next_tstamp")) ?: Long.MIN_VALUE
        val until = parseIso(c.q("until_tstamp")) ?: Long.MAX_VALUE
        val found = s.activities.of(c.company).filter { a ->
            val kind = a.str("_kind")
            val time = parseIso(a.str("scheduled_tstamp")) ?: return@filter false
            kind != NOTE && time in from..until &&
                (types.isEmpty() || a.str("type_id") in types || (kind == EVENT && calendars.isNotEmpty())) &&
                (kind != EVENT || calendars.isEmpty() || a.str("calendar_id") in calendars) &&
                (users.isEmpty() || a.str("assigned_to") in users || a.str("owner_id") in users) &&
                (tags.isEmpty() || a.strings("tags").any { it in tags })
        }.sortedBy { it.str("scheduled_tstamp") }
        ok(obj("activities" to found.map { s.activityOut(it) }))
    }

    post("api/v1/activities") { c ->
        val b = c.json
        val typeId = b.str("type_id") ?: return@post fail(400, "type_id is required")
        val a = s.newActivity(c, CUSTOM, typeId)
        a.applyCommon(b, "name", "description", "scheduled_tstamp", "completed_tstamp")
        ok(obj("activity" to s.activityOut(a)))
    }

    get("api/v1/activities/{activityId}") { c ->
        s.findActivity(c, c.p("activityId"))?.let { ok(s.activityOut(it)) }
            ?: s.dealActivityOut(c, c.p("activityId"))?.let { ok(it) } ?: notFound("activity")
    }

    // One path for three bodies: the whole activity, its importance, or its completion.
    put("api/v1/activities/{activityId}") { c ->
        val a = s.findActivity(c, c.p("activityId")) ?: return@put notFound("activity")
        val b = c.json
        if (b.has("name")) {
            b.str("type_id")?.let { a.addProperty("type_id", it) }
            a.applyCommon(b, "name", "description", "scheduled_tstamp", "completed_tstamp")
        } else {
            if (b.has("is_important")) a.add("is_important", b.get("is_important"))
            if (b.has("completed_tstamp")) a.add("completed_tstamp", b.get("completed_tstamp"))
            a.addProperty("updated", isoNow())
        }
        ok(s.activityOut(a))
    }

    delete("api/v1/activities/{activityId}") { c -> s.deleteActivity(c, c.p("activityId"), null) }
    post("api/v1/activities/{activityId}/comments") { c -> s.addComment(c, c.p("activityId"), CUSTOM) }
    delete("api/v1/activities/{activityId}/comments/{commentId}") { c -> s.removeComment(c, c.p("activityId"), c.p("commentId"), CUSTOM) }

    // Tasks.
    get("api/v1/tasks") { c ->
        val from = parseIso(c.q("due_date_from"))
        val to = parseIso(c.q("due_date_to"))
        // due_date_from=null asks for the tasks with no due date.
        val noDueDate = c.q("due_date_from") == "null"
        // The assignee comes as "user.<id>".
        val assignee = c.q("assignee")?.split(",")?.map { it.removePrefix("user.") }?.filter { it.isNotEmpty() } ?: emptyList()
        val tags = c.q("tags")?.split(",")?.filter { it.isNotEmpty() } ?: emptyList()
        val completed = c.q("completed")?.let { it == "1" || it == "true" }
        val delegated = c.q("is_delegated")?.let { it == "1" || it == "true" }
        val important = c.q("is_important")?.let { it == "1" || it == "true" }
        val found = s.activities.of(c.company).filter { it.str("_kind") == TASK }.filter { t ->
            val due = parseIso(t.str("scheduled_tstamp"))
            (!noDueDate || due == null) && (from == null || (due != null && due >= from)) && (to == null || (due != null && due <= to)) &&
                (assignee.isEmpty() || t.str("assigned_to") in assignee) &&
                (tags.isEmpty() || t.strings("tags").any { it in tags }) &&
                (completed == null || (t.str("completed_tstamp") != null) == completed) &&
                (delegated == null || (t.str("owner_id") == c.userId && t.str("assigned_to") != c.userId) == delegated) &&
                (important == null || (t.bool("is_important") ?: false) == important)
        }
        val key: (JsonObject) -> String = when (c.q("sort_field")) {
            "created" -> { t -> t.str("created").orEmpty() }
            "completed_time" -> { t -> t.str("completed_tstamp").orEmpty() }
            "subject" -> { t -> t.str("name").orEmpty().lowercase() }
            else -> { t -> t.str("scheduled_tstamp") ?: "9999" }
        }
        val sorted = found.sortedBy(key).let { if (c.q("sort") == "desc") it.reversed() else it }
        val page = c.qInt("page", 1)
        val perPage = c.qInt("per_page", 30)
        ok(obj("meta" to meta(sorted.size, page, perPage), "tasks" to sorted.page(page, perPage).map { s.taskOut(it) }))
    }

    post("api/v1/tasks") { c ->
        val b = c.json
        if (b.str("subject").isNullOrBlank()) return@post fail(400, "subject is required", "Please enter a subject.")
        val a = s.newActivity(c, TASK, TASK)
        a.applyCommon(b, "subject", "notes", "due_date", "completed_time")
        if (b.bool("completed") == true && a.str("completed_tstamp") == null) a.addProperty("completed_tstamp", isoNow())
        ok(s.taskOut(a))
    }

    put("api/v1/tasks/{taskId}") { c ->
        val a = s.findActivity(c, c.p("taskId"), TASK) ?: return@put notFound("task")
        val b = c.json
        a.applyCommon(b, "subject", "notes", "due_date", "completed_time")
        when (b.bool("completed")) {
            true -> if (a.str("completed_tstamp") == null) a.addProperty("completed_tstamp", isoNow())
            false -> a.add("completed_tstamp", null)
            null -> Unit
        }
        ok(s.taskOut(a))
    }

    delete("api/v1/tasks/{taskId}") { c -> s.deleteActivity(c, c.p("taskId"), TASK) }
    put("api/v1/tasks/{taskId}/star") { c -> s.setFlag(c, c.p("taskId"), TASK) { it.addProperty("is_important", true) } }
    delete("api/v1/tasks/{taskId}/star") { c -> s.setFlag(c, c.p("taskId"), TASK) { it.addProperty("is_important", false) } }
    put("api/v1/tasks/{taskId}/complete") { c -> s.setFlag(c, c.p("taskId"), TASK) { it.addProperty("completed_tstamp", isoNow()) } }
    delete("api/v1/tasks/{taskId}/complete") { c -> s.setFlag(c, c.p("taskId"), TASK) { it.add("completed_tstamp", null) } }
    post("api/v1/tasks/{taskId}/comments") { c -> s.addComment(c, c.p("taskId"), TASK) }
    delete("api/v1/tasks/{taskId}/comments/{commentId}") { c -> s.removeComment(c, c.p("taskId"), c.p("commentId"), TASK) }

    // Events.
    post("api/v1/events") { c ->
        val b = c.json
        if (b.str("summary").isNullOrBlank()) return@post fail(400, "summary is required", "Please enter a title.")
        val a = s.newActivity(c, EVENT, EVENT)
        a.applyEvent(b)
        ok(s.eventOut(a))
    }

    put("api/v1/events/{eventId}") { c ->
        val a = s.findActivity(c, c.p("eventId"), EVENT) ?: return@put notFound("event")
        a.applyEvent(c.json)
        ok(s.eventOut(a))
    }

    delete("api/v1/events/{eventId}") { c -> s.deleteActivity(c, c.p("eventId"), EVENT) }

    // Calls.
    post("api/v1/calls") { c ->
        val a = s.newActivity(c, CALL, CALL)
        a.applyCall(c.json)
        ok(s.callOut(a))
    }

    get("api/v1/calls/{callId}") { c -> s.findActivity(c, c.p("callId"), CALL)?.let { ok(s.callOut(it)) } ?: notFound("call") }

    put("api/v1/calls/{callId}") { c ->
        val a = s.findActivity(c, c.p("callId"), CALL) ?: return@put notFound("call")
        a.applyCall(c.json)
        ok(s.callOut(a))
    }

    delete("api/v1/calls/{callId}") { c -> s.deleteActivity(c, c.p("callId"), CALL) }
    put("api/v1/calls/{callId}/star") { c -> s.setFlag(c, c.p("callId"), CALL) { it.addProperty("is_important", true) } }
    delete("api/v1/calls/{callId}/star") { c -> s.setFlag(c, c.p("callId"), CALL) { it.addProperty("is_important", false) } }
    post("api/v1/calls/{callId}/comments") { c -> s.addComment(c, c.p("callId"), CALL) }
    delete("api/v1/calls/{callId}/comments/{commentId}") { c -> s.removeComment(c, c.p("callId"), c.p("commentId"), CALL) }

    // Contact notes.
    post("api/v1/contacts/notes") { c ->
        val b = c.json
        val a = s.newActivity(c, NOTE, NOTE)
        a.applyCommon(b, "note", "note_preview", "-", "-")
        a.add("related_contacts", arr(b.strings("contact_ids")))
        ok(s.noteOut(a))
    }

    get("api/v1/contacts/notes/{noteId}") { c -> s.findActivity(c, c.p("noteId"), NOTE)?.let { ok(s.noteOut(it)) } ?: notFound("note") }

    put("api/v1/contacts/notes/{noteId}") { c ->
        val a = s.findActivity(c, c.p("noteId"), NOTE) ?: return@put notFound("note")
        a.applyCommon(c.json, "note", "note_preview", "-", "-")
        if (c.json.has("contact_ids")) a.add("related_contacts", arr(c.json.strings("contact_ids")))
        ok(s.noteOut(a))
    }

    delete("api/v1/contacts/notes/{noteId}") { c -> s.deleteActivity(c, c.p("noteId"), NOTE) }

    // A contact's timeline and overdue activities.
    get("api/v1/contacts/{contactId}/proceedings") { c ->
        val id = c.p("contactId")
        s.contacts.inCompany(id, c.company) ?: return@get notFound("contact")
        s.proceedings(c, s.contactFileProceedings(id) + s.contactMessageProceedings(c.company, id)) { id in it.strings("related_contacts") }
    }

    get("api/v1/contacts/{contactId}/overdue") { c ->
        val id = c.p("contactId")
        s.overdue(c) { id in it.strings("related_contacts") }
    }

    // The agenda's widgets count what the store holds for this user.
    get("api/v1/agenda") { c ->
        val now = System.currentTimeMillis()
        val tasks = s.activities.of(c.company).filter { it.str("_kind") == TASK && it.str("assigned_to") == c.userId && it.str("completed_tstamp") == null }
        val overdue = tasks.count { (parseIso(it.str("scheduled_tstamp")) ?: Long.MAX_VALUE) < now }
        val upcoming = tasks.size - overdue
        val responses = s.webformResponses.of(c.company).count { it.str("status") == "New" }
        val opens = s.notifications.of(c.company).count { it.str("_user") == c.userId && it.bool("is_read") != true }
        ok(obj("blocks" to listOf(
            obj("block_id" to "upcoming_tasks", "block_name" to "Upcoming tasks", "block_amount" to upcoming.toString()),
            obj("block_id" to "overdue_tasks", "block_name" to "Overdue tasks", "block_amount" to overdue.toString()),
            obj("block_id" to "email_notifications", "block_name" to "Email opens", "block_amount" to opens.toString()),
            obj("block_id" to "web_form_responses", "block_name" to "Web form responses", "block_amount" to responses.toString()),
            obj("block_id" to "stuck_deals", "block_name" to "Stuck deals", "block_amount" to s.stuckDeals(c.company).size.toString()),
            obj("block_id" to "stuck_workflow_contacts", "block_name" to "Stuck contacts", "block_amount" to s.stuckLeads(c.company).size.toString()),
        )))
    }
}

internal fun Store.relatedDeals(a: JsonObject): List<JsonObject> = a.strings("related_deals").mapNotNull { deals[it] }.map { dealOut(it) }

internal fun Store.relatedNewDeals(a: JsonObject): List<JsonObject> = a.strings("related_deals").mapNotNull { newDeals[it] }.map { newDealOut(it) }
