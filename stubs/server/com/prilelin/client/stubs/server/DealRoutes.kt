// Stands in for the app's server: deal pipelines and deals (the older v1 calls and the v2 ones),
// deal notes, deal search, contact workflows (pipelines of leads) with their stages, and the stuck
// deals and leads the agenda counts.
package com.prilelin.client.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse

private val DAY = TimeUnit.DAYS.toMillis(1)

private fun days(since: String?): Int =
    ((System.currentTimeMillis() - (parseIso(since) ?: System.currentTimeMillis())) / DAY).toInt()

/** A pipeline (v2 deals or a workflow) with its stages; the last two stages are the final ones. */
private fun Store.newPipeline(table: Table, company: String, name: String, color: String, stages: List<String>, lostReasons: List<String>) {
    val id = newId()
    val now = isoNow()
    table.put(id, obj(
        "pipeline_id" to id, "name" to name, "created" to now, "updated" to now, "description" to null,
        "archived_at" to null, "color" to color, "is_default" to true, "fields" to emptyList<Any>(),
        "lost_reasons" to lostReasons.map { obj("id" to newId(), "text" to it) },
        "stages" to stages.mapIndexed { i, stage ->
            val role = when (stage) { "Won", "Successful" -> "won"; "Lost", "Unsuccessful" -> "lost"; else -> "in_progress" }
            obj("stage_id" to newId(), "pipeline_id" to id, "name" to stage, "description" to null, "created" to now,
                "updated" to now, "archived_at" to null, "days_limit" to 14, "role" to obj("name" to role, "is_final" to (role != "in_progress")),
                "default_probability" to (if (role == "won") 100 else if (role == "lost") 0 else (i + 1) * 100 / (stages.size)))
        },
        "_company" to company,
    ))
}

internal fun Store.seedPipelines(company: String, ownerId: String) {
    val v1 = newId()
    val now = isoNow()
    pipelines.put(v1, obj(
        "pipeline_id" to v1, "name" to "Sales", "created" to now, "company_id" to company, "creator_id" to ownerId,
        "stages" to listOf("Lead", "Qualified", "Proposal", "Negotiation").map {
            obj("id" to newId(), "created" to now, "label" to it, "stuck_time_in_seconds" to TimeUnit.DAYS.toSeconds(14))
        },
        "_company" to company,
    ))
    newPipeline(newPipelines, company, "Sales", "blue", listOf("Lead", "Qualified", "Proposal", "Negotiation", "Won", "Lost"),
        listOf("Price", "Timing", "Competitor"))
    newPipeline(workflows, company, "Onboarding", "green", listOf("New", "Contacted", "Meeting", "Successful", "Unsuccessful"),
        listOf("No answer", "Not interested"))
}

private fun Store.withCreator(pipeline: JsonObject): JsonObject {
    val owner = usersOf(pipeline.str("_company").orEmpty()).firstOrNull { it.bool("is_company_owner") == true }
    return pipeline.publicObj().apply {
        add("creator", toJson(owner))
        arrOf("stages")?.forEach { it.asJsonObject.add("creator", toJson(owner)) }
    }
}

private fun JsonObject.stage(stageId: String?): JsonObject? =
    arrOf("stages")?.map { it.asJsonObject }?.firstOrNull { it.str("stage_id") == stageId || it.str("id") == stageId }

// ---- v1 deals ----

/** The v1 deal names its creator in the contact shape; the creator is one of the users. */
private fun Store.creatorContact(userId: String?): JsonObject? = userById(userId)?.let { user ->
    obj("id" to user.str("id"), "name" to user.str("name"), "record_type" to "person", "object_type" to "user",
        "fields" to obj("first name" to listOf(obj("label" to "first name", "modifier" to "", "value" to user.str("first_name"), "is_primary" to true)),
            "last name" to listOf(obj("label" to "last name", "modifier" to "", "value" to user.str("last_name"), "is_primary" to true)),
            "email" to listOf(obj("label" to "email", "modifier" to "work", "value" to user.str("email"), "is_primary" to true))),
        "children" to emptyList<String>(), "is_editable" to false, "is_important" to false, "avatar_url" to user.str("avatar_url"),
        "employers_info" to emptyList<Any>(), "stages_info" to JsonObject(), "contexts" to emptyList<Any>(), "tags" to emptyList<Any>())
}

internal fun Store.dealOut(d: JsonObject): JsonObject {
    val pipeline = pipelines[d.str("pipeline_id").orEmpty()]
    return obj(
        "id" to d.str("id"), "amount" to d.str("amount"), "created" to d.str("created"), "closed" to d.str("closed"),
        "currency" to "USD", "description" to d.str("description"), "status" to d.str("status"), "subject" to d.str("subject"),
        "creator" to creatorContact(d.str("_creator")),
        "owner" to userRef(d.str("owner_id")),
        "stage" to pipeline?.stage(d.str("stage_id")),
        "pipeline_id" to d.str("pipeline_id"),
        "primary_contact" to d.str("primary_contact")?.let { contacts[it] }?.let { relatedContact(it) },
        "age_in_days" to days(d.str("created")),
        "days_in_stage" to days(d.str("_stage_entered")),
        "probability_percents" to (d.long("probability") ?: 0L),
        "expected_close" to d.str("expected_close"),
        "privacy" to (d.str("privacy") ?: "read-write"),
        "tags" to d.strings("tags").map { tagOf(it) },
        "related_contacts" to d.strings("related_contacts").mapNotNull { contacts[it] }.map { relatedContact(it) },
    )
}

private fun isStuck(d: JsonObject, stage: JsonObject?): Boolean {
    val limit = stage?.long("stuck_time_in_seconds")?.times(1000) ?: stage?.long("days_limit")?.times(DAY) ?: return false
    return d.str("status").let { it == null || it == "active" } &&
        System.currentTimeMillis() - (parseIso(d.str("_stage_entered")) ?: System.currentTimeMillis()) > limit
}

internal fun Store.stuckDeals(company: String): List<JsonObject> =
    deals.of(company).filter { isStuck(it, pipelines[it.str("pipeline_id").orEmpty()]?.stage(it.str("stage_id"))) } +
        newDeals.of(company).filter { d -> newPipelines[d.str("pipeline_id").orEmpty()]?.stage(d.str("stage_id"))
            ?.takeIf { it.objOf("role")?.bool("is_final") != true }?.let { isStuck(d, it) } == true }

internal fun Store.stuckLeads(company: String): List<JsonObject> = contacts.of(company).filter { contact ->
    contact.objOf("stages_info")?.entrySet()?.any { (pipelineId, info) ->
        val i = info.asJsonObject
        i.bool("is_final") != true && workflows[pipelineId]?.stage(i.str("_stage_id"))?.let { stage ->
            System.currentTimeMillis() - (parseIso(i.str("entered_date")) ?: 0L) > (stage.long("days_limit") ?: 14L) * DAY
        } == true
    } == true
}

private fun Store.applyDeal(d: JsonObject, b: JsonObject, c: Call) {
    if (b.has("name")) d.add("subject", b.get("name"))
    listOf("amount", "description", "expected_close", "privacy").forEach { if (b.has(it)) d.add(it, b.get(it)) }
    if (b.has("probability")) d.add("probability", b.get("probability"))
    b.str("owner_id")?.let { d.addProperty("owner_id", it) }
    b.str("pipeline_id")?.let { d.addProperty("pipeline_id", it) }
    b.str("stage_id")?.takeIf { it != d.str("stage_id") }?.let {
        d.addProperty("stage_id", it)
        d.addProperty("_stage_entered", isoNow())
    }
    if (b.has("primary_contact")) d.add("primary_contact", b.get("primary_contact"))
    if (b.has("related_contacts")) d.add("related_contacts", arr(b.strings("related_contacts")))
    d.addProperty("updated", isoNow())
}

private fun Store.setDealStatus(c: Call, status: String): MockResponse {
    val d = deals.inCompany(c.p("dealId"), c.company) ?: return notFound("deal")
    d.addProperty("status", status)
    if (status == "active") d.add("closed", null) else d.addProperty("closed", c.json.str("actual_closed_date") ?: isoNow())
    return ok(dealOut(d))
}

private fun Store.dealNote(c: Call): JsonObject {
    val id = newId()
    val now = isoNow()
    return dealNotes.put(id, obj("id" to id, "note" to c.json.str("note"), "note_preview" to c.json.str("note_preview"),
        "created" to now, "updated" to now, "owner_id" to c.userId, "author_name" to c.user.str("name"),
        "contacts" to emptyList<Any>(), "_deals" to c.json.strings("deals_ids"), "_company" to c.company))
}

// ---- v2 deals ----

private fun fieldValue(d: JsonObject, name: String): String? =
    d.objOf("fields_values")?.arrOf(name)?.firstOrNull()?.asJsonObject?.str("value")

internal fun Store.newDealOut(d: JsonObject): JsonObject {
    val pipeline = newPipelines[d.str("pipeline_id").orEmpty()]
    val fields = JsonObject()
    d.objOf("fields_values")?.entrySet()?.forEach { (name, values) ->
        fields.add(name, arr(values.asJsonArray.map { obj("label" to name, "modifier" to "", "value" to it.asJsonObject.str("value"), "is_primary" to false) }))
    }
    fun related(key: String) = (d.arrOf(key) ?: JsonArray()).map { e ->
        val r = e.asJsonObject
        obj("contact" to r.str("contact_id")?.let { contacts[it] }?.let { relatedContact(it) }, "contact_info" to r.str("contact_info"), "note" to r.str("note"))
    }
    val stage = pipeline?.let { withCreator(it) }?.stage(d.str("stage_id"))
    return obj(
        "id" to d.str("id"),
        "privacy" to (d.objOf("privacy") ?: obj("edit" to null, "read" to null)),
        "created" to d.str("created"),
        "currency" to "USD",
        "final_probability" to (fieldValue(d, "probability")?.toIntOrNull() ?: stage?.long("default_probability")?.toInt()),
        "is_editable" to true,
        "owner" to userRef(d.str("owner_id")),
        "subject" to fieldValue(d, "name"),
        "fields_values" to fields,
        "files" to (d.arrOf("files") ?: JsonArray()),
        "related_contacts" to related("related_contacts"),
        "related_external_contacts" to related("related_external_contacts"),
        "stage_transitions" to obj(
            "pipeline_color" to pipeline?.str("color"), "pipeline_id" to d.str("pipeline_id"), "pipeline_name" to pipeline?.str("name"),
            "transitions" to (d.arrOf("_transitions") ?: JsonArray()).map { e ->
                val t = e.asJsonObject
                val p = pipeline?.let { withCreator(it) }
                obj("from_stage" to p?.stage(t.str("from")), "to_stage" to p?.stage(t.str("to")), "lost_reason" to t.str("lost_reason"),
                    "notes" to t.str("notes"), "when" to t.str("when"), "who" to userRef(t.str("who")))
            },
        ),
        "tags" to d.strings("tags").map { tagOf(it) },
    )
}

/** Keeps one change of a v2 deal as its change log (the deal's lifecycle proceedings) shows it. */
private fun Store.logChange(d: JsonObject, c: Call, changes: List<JsonObject>) {
    if (changes.isEmpty()) return
    val log = d.arrOf("_log") ?: JsonArray().also { d.add("_log", it) }
    log.add(obj("id" to newId(), "when" to isoNow(), "who" to c.userId, "created" to (log.size() == 0), "changes" to changes))
}

private fun Store.stageChange(d: JsonObject, stageId: String?, undo: Boolean): JsonObject {
    val pipeline = newPipelines[d.str("pipeline_id").orEmpty()]
    return obj("change_type" to "stage_change", "pipeline_name" to pipeline?.str("name"),
        "to_stage" to pipeline?.stage(stageId)?.str("name"), "is_undo" to undo)
}

private fun Store.moveStage(d: JsonObject, c: Call, to: String?, lostReason: String? = null, notes: String? = null) {
    if (to == null || to == d.str("stage_id")) return
    val list = d.arrOf("_transitions") ?: JsonArray().also { d.add("_transitions", it) }
    list.add(obj("from" to d.str("stage_id"), "to" to to, "lost_reason" to lostReason, "notes" to notes, "when" to isoNow(), "who" to c.userId))
    logChange(d, c, listOf(stageChange(d, to, undo = false)))
    d.addProperty("stage_id", to)
    d.addProperty("_stage_entered", isoNow())
}

private fun Store.applyNewDeal(d: JsonObject, b: JsonObject, c: Call) {
    b.objOf("fields_values")?.let { values ->
        val current = d.objOf("fields_values") ?: JsonObject().also { d.add("fields_values", it) }
        val changes = values.entrySet().mapNotNull { (name, list) ->
            val before = current.arrOf(name)?.mapNotNull { it.asJsonObject.str("value") }.orEmpty()
            val kept = arr(list.asJsonArray.map { it.asJsonObject }.filter { !it.str("value").isNullOrEmpty() })
            if (kept.size() > 0) current.add(name, kept) else current.remove(name)
            val after = kept.mapNotNull { it.asJsonObject.str("value") }
            if (before == after) null
            else obj("change_type" to "fields_values_change", "field_name" to name, "values_before" to before, "values_after" to after)
        }
        logChange(d, c, changes)
    }
    if (b.has("owner_id")) d.add("owner_id", b.get("owner_id"))
    b.objOf("privacy")?.let { d.add("privacy", it) }
    if (b.has("related_contacts")) d.add("related_contacts", b.get("related_contacts"))
    if (b.has("related_external_contacts")) d.add("related_external_contacts", b.get("related_external_contacts"))
    if (b.has("tags")) d.add("tags", arr(b.strings("tags")))
    b.str("pipeline_id")?.let { d.addProperty("pipeline_id", it) }
    moveStage(d, c, b.str("stage_id"))
    d.addProperty("updated", isoNow())
}

private fun Store.finalStage(d: JsonObject, role: String): String? =
    newPipelines[d.str("pipeline_id").orEmpty()]?.arrOf("stages")?.map { it.asJsonObject }
        ?.firstOrNull { it.objOf("role")?.str("name") == role }?.str("stage_id")

private fun Store.undo(d: JsonObject, c: Call) {
    val list = d.arrOf("_transitions") ?: return
    if (list.size() == 0) return
    val last = list.remove(list.size() - 1).asJsonObject
    d.addProperty("stage_id", last.str("from"))
    d.addProperty("_stage_entered", isoNow())
    logChange(d, c, listOf(stageChange(d, last.str("from"), undo = true)))
}

/** The v2 deals the app's query selects: by owner (or none), tag, pipeline, stage or name. */
private fun Store.queryDeals(c: Call): List<JsonObject> {
    val condition = parseQuery(c.q("query"))
    return newDeals.of(c.company).filter { d ->
        matchQuery(condition) { key, op, arg ->
            val values = when (key) {
                "owner_id" -> listOfNotNull(d.str("owner_id"))
                "tag" -> d.strings("tags")
                "pipeline_id" -> listOfNotNull(d.str("pipeline_id"))
                "stage_id" -> listOfNotNull(d.str("stage_id"))
                else -> d.objOf("fields_values")?.arrOf(key)?.mapNotNull { it.asJsonObject.str("value") } ?: emptyList()
            }
            testValues(values, op, arg)
        }
    }
}

/** "name:asc|desc", or "entered_current_pipeline_id_<id>:asc|desc" (when the deal entered its pipeline). */
private fun sortDeals(list: List<JsonObject>, sort: String?): List<JsonObject> {
    val desc = sort?.endsWith(":desc") == true
    val sorted = when (sort?.substringBefore(":")) {
        "name", "subject" -> list.sortedBy { fieldValue(it, "name").orEmpty().lowercase() }
        "amount" -> list.sortedBy { fieldValue(it, "amount")?.toDoubleOrNull() ?: 0.0 }
        else -> list.sortedBy { it.str("created") }
    }
    return if (desc) sorted.reversed() else sorted
}

/** A v1 (`deal|<id>`) or v2 (`new_deal|<id>`) deal as ActivityEntity reads it, the deal's own shape under `details`. */
internal fun Store.dealActivityOut(c: Call, activityId: String): JsonObject? {
    val kind = activityId.substringBefore('|')
    val d = when (kind) {
        "deal" -> deals.inCompany(activityId.substringAfter('|'), c.company)
        "new_deal" -> newDeals.inCompany(activityId.substringAfter('|'), c.company)
        else -> null
    } ?: return null
    val contactIds = if (kind == "deal") d.strings("related_contacts")
    else (d.arrOf("related_contacts") ?: JsonArray()).mapNotNull { it.asJsonObject.str("contact_id") }
    return obj(
        "name" to (d.str("subject") ?: fieldValue(d, "name")), "description" to d.str("description"), "created" to d.str("created"),
        "owner" to userRef(d.str("owner_id")), "comments" to emptyList<Any>(), "activity_id" to activityId,
        "activity_type" to Catalogue.activityType(kind, if (kind == "deal") "Deal" else "New deal", kind, false),
        "assigned_to" to userRef(d.str("owner_id")), "is_important" to false,
        "related_contacts" to contactIds.mapNotNull { contacts[it] }.map { relatedContact(it) },
        "related_deals" to emptyList<Any>(), "new_related_deals" to emptyList<Any>(),
        "completed_tstamp" to null, "scheduled_tstamp" to null,
        "details" to if (kind == "deal") dealOut(d) else newDealOut(d),
        "tags" to d.strings("tags").map { tagOf(it) },
    )
}

// ---- workflows ----

/** Puts a contact into a workflow stage and records the move, so it can be undone. */
private fun Store.moveLead(contact: JsonObject, pipeline: JsonObject, stageId: String?, c: Call, notes: String? = null, lostReason: String? = null) {
    val stage = pipeline.stage(stageId) ?: return
    val pipelineId = pipeline.str("pipeline_id")!!
    val infos = contact.objOf("stages_info") ?: JsonObject().also { contact.add("stages_info", it) }
    val previous = infos.objOf(pipelineId)?.str("_stage_id")
    val log = contact.objOf("_workflow_log") ?: JsonObject().also { contact.add("_workflow_log", it) }
    val transitions = log.arrOf(pipelineId) ?: JsonArray().also { log.add(pipelineId, it) }
    transitions.add(obj("from" to previous, "to" to stageId, "notes" to notes, "lost_reason" to lostReason, "when" to isoNow(), "who" to c.userId))
    infos.add(pipelineId, obj("pipeline_id" to pipelineId, "pipeline_name" to pipeline.str("name"), "stage_name" to stage.str("name"),
        "entered_date" to isoNow(), "is_final" to (stage.objOf("role")?.bool("is_final") ?: false), "_stage_id" to stageId))
    touch(contact, c)
}

private fun Store.leadAction(c: Call, action: (JsonObject, JsonObject) -> Unit): MockResponse {
    val contact = contacts.inCompany(c.p("leadId"), c.company) ?: return notFound("contact")
    val pipeline = workflows.inCompany(c.p("pipelineId"), c.company) ?: return notFound("workflow")
    action(contact, pipeline)
    return ok(contactOut(contact, c))
}

private fun Store.roleStage(pipeline: JsonObject, role: String): String? =
    pipeline.arrOf("stages")?.map { it.asJsonObject }?.firstOrNull { it.objOf("role")?.str("name") == role }?.str("stage_id")

internal fun Router.dealRoutes(s: Store) {

    // v1
    get("api/v1/deals/pipelines") { c -> ok(obj("pipelines" to s.pipelines.of(c.company))) }

    get("api/v1/deals") { c ->
        val page = c.qInt("page", 1)
        val perPage = c.qInt("per_page", 30)
        val found = s.deals.of(c.company).filter { d ->
            (c.q("pipeline_id").isNullOrEmpty() || d.str("pipeline_id") == c.q("pipeline_id")) &&
                (c.q("stage_id").isNullOrEmpty() || d.str("stage_id") == c.q("stage_id")) &&
                (c.q("assigned_to").isNullOrEmpty() || d.str("owner_id") in c.q("assigned_to")!!.split(",")) &&
                (c.q("filter_status").isNullOrEmpty() || c.q("filter_status") == "all" || d.str("status") == c.q("filter_status")) &&
                (c.qBool("is_stuck") != true || isStuck(d, s.pipelines[d.str("pipeline_id").orEmpty()]?.stage(d.str("stage_id"))))
        }.sortedByDescending { it.str("created") }
        ok(obj("deals" to found.page(page, perPage).map { s.dealOut(it) }, "meta" to meta(found.size, page, perPage)))
    }

    get("api/v1/deals/staged/{pipelineId}") { c ->
        val pipeline = s.pipelines.inCompany(c.p("pipelineId"), c.company) ?: return@get notFound("pipeline")
        val page = c.qInt("page", 1)
        val perPage = c.qInt("per_page", 30)
        ok(obj("staged" to (pipeline.arrOf("stages") ?: JsonArray()).map { stage ->
            val found = s.deals.of(c.company).filter { d ->
                d.str("pipeline_id") == c.p("pipelineId") && d.str("stage_id") == stage.asJsonObject.str("id") &&
                    (c.q("assigned_to").isNullOrEmpty() || d.str("owner_id") in c.q("assigned_to")!!.split(",")) &&
                    (c.q("filter_status").isNullOrEmpty() || c.q("filter_status") == "all" || d.str("status") == c.q("filter_status")) &&
                    (c.qBool("is_stuck") != true || isStuck(d, stage.asJsonObject))
            }
            obj("deals" to obj("deals" to found.page(page, perPage).map { s.dealOut(it) }, "meta" to meta(found.size, page, perPage)), "stage" to stage)
        }))
    }

    get("api/v1/deals/{dealId}") { c -> s.deals.inCompany(c.p("dealId"), c.company)?.let { ok(s.dealOut(it)) } ?: notFound("deal") }

    post("api/v1/deals") { c ->
        val b = c.json
        if (b.str("name").isNullOrBlank()) return@post fail(400, "name is required", "Please enter a deal name.")
        val pipeline = b.str("pipeline_id")?.let { s.pipelines.inCompany(it, c.company) } ?: s.pipelines.of(c.company).firstOrNull()
        val id = s.newId()
        val d = s.deals.put(id, obj("id" to id, "created" to isoNow(), "status" to "active", "owner_id" to c.userId, "_creator" to c.userId,
            "pipeline_id" to pipeline?.str("pipeline_id"),
            "stage_id" to pipeline?.arrOf("stages")?.firstOrNull()?.asJsonObject?.str("id"),
            "_stage_entered" to isoNow(), "tags" to emptyList<String>(), "related_contacts" to emptyList<String>(), "_company" to c.company))
        s.applyDeal(d, b, c)
        ok(s.dealOut(d))
    }

    // One path for two bodies: the whole deal, or its status.
    put("api/v1/deals/{dealId}") { c ->
        val d = s.deals.inCompany(c.p("dealId"), c.company) ?: return@put notFound("deal")
        val b = c.json
        if (!b.has("name") && b.has("status")) {
            d.add("status", b.get("status"))
            b.str("amount")?.let { d.addProperty("amount", it) }
            if (b.str("status") == "active") d.add("closed", null) else d.addProperty("closed", isoNow())
        } else s.applyDeal(d, b, c)
        ok(s.dealOut(d))
    }

    delete("api/v1/deals/{dealId}") { c ->
        s.deals.inCompany(c.p("dealId"), c.company) ?: return@delete notFound("deal")
        s.deals.remove(c.p("dealId"))
        done()
    }

    put("api/v1/deals/{dealId}/active") { c -> s.setDealStatus(c, "active") }
    put("api/v1/deals/{dealId}/won") { c -> s.setDealStatus(c, "won") }
    put("api/v1/deals/{dealId}/lost") { c -> s.setDealStatus(c, "lost") }

    // Deal notes (also the reason given when a deal is won or lost).
    post("api/deals/notes") { c -> ok(s.dealNote(c)) }
    get("api/deals/notes/{noteId}") { c -> s.dealNotes.inCompany(c.p("noteId"), c.company)?.let { ok(it) } ?: notFound("note") }
    delete("api/deals/notes/{noteId}") { c ->
        s.dealNotes.inCompany(c.p("noteId"), c.company) ?: return@delete notFound("note")
        s.dealNotes.remove(c.p("noteId"))
        done()
    }

    get("api/search/deals") { c ->
        val text = c.q("q").orEmpty()
        val page = c.qInt("page", 1)
        val perPage = c.qInt("per_page", 30)
        val found = s.deals.of(c.company).filter { it.str("subject").orEmpty().contains(text, ignoreCase = true) }
        ok(obj("meta" to meta(found.size, page, perPage), "resources" to found.page(page, perPage).map { s.dealOut(it) }))
    }

    // v2
    get("api/v2/deals/pipelines") { c -> ok(obj("pipelines" to s.newPipelines.of(c.company).map { s.withCreator(it) })) }

    get("api/v2/deals/fields") { c ->
        val kinds = listOf("name" to "string", "amount" to "number", "probability" to "number", "expected_close_date" to "datetime",
            "actual_close_date" to "datetime", "description" to "long_string")
        ok(obj(
            // Each pipeline has one tab of custom fields; a deal keeps their values under their field ids.
            "pipelines_tabs" to s.newPipelines.of(c.company).map { p ->
                fun field(id: String, name: String, kind: String, choices: List<String> = emptyList(), multiples: Boolean = false) = obj("type" to "field", "field" to obj(
                    "field_name" to name, "field_id" to id, "modifier" to "", "multiples" to multiples, "available_actions" to null, "presentation" to null,
                    "field_type" to obj("field_kind" to kind, "validation_rule" to null, "values" to choices.takeIf { it.isNotEmpty() }
                        ?.let { values -> obj("values" to values.map { obj("id" to it.lowercase(), "value" to it) }, "ordering_type" to "custom") })))
                obj("pipeline_id" to p.str("pipeline_id"), "tabs" to listOf(obj("pipeline_id" to p.str("pipeline_id"), "tab_id" to "details",
                    "tab_name" to "Details", "members" to listOf(field("contract_number", "Contract number", "string"),
                        field("region", "Region", "choice", listOf("North", "South", "West")), field("nda_signed", "NDA signed", "boolean"),
                        // A group of fields; its field takes several values.
                        obj("type" to "group", "group_id" to "group_url", "group_name" to "URL", "logo_id" to null,
                            "fields" to listOf(field("website", "Website", "string", multiples = true))),
                        // A company and title, and an address: their values are JSON objects.
                        field("customer", "Customer", "employment"), field("site", "Site", "address")))))
            },
            "standard_fields" to kinds.map { (name, kind) ->
                obj("field_name" to name, "field_id" to name, "field_type" to obj("field_kind" to kind, "values" to null, "validation_rule" to null),
                    "modifier" to "", "multiples" to false, "available_actions" to null, "presentation" to null, "value" to null)
            },
        ))
    }

    get("api/v2/deals") { c ->
        val found = sortDeals(s.queryDeals(c), c.q("sort"))
        ok(obj("resources" to found.page(c.qInt("page", 1), c.qInt("per_page", c.qInt("limit", 30))).map { s.newDealOut(it) }))
    }

    get("api/v2/deals/pipelines/{pipelineId}/deals") { c ->
        val pipeline = s.newPipelines.inCompany(c.p("pipelineId"), c.company) ?: return@get notFound("pipeline")
        val stuck = c.qBool("stuck") == true
        val page = c.qInt("page", 1)
        val perPage = c.qInt("per_page", c.qInt("limit", 30))
        val all = s.queryDeals(c).filter { it.str("pipeline_id") == c.p("pipelineId") }
        ok(obj("stages" to (s.withCreator(pipeline).arrOf("stages") ?: JsonArray()).map { e ->
            val stage = e.asJsonObject
            val found = sortDeals(all.filter { it.str("stage_id") == stage.str("stage_id") && (!stuck || isStuck(it, stage)) }, c.q("sort"))
            obj("deals" to found.page(page, perPage).map { s.newDealOut(it) }, "stage" to stage,
                "meta" to obj("next_page_url" to if (page * perPage < found.size) "page=${page + 1}" else null,
                    "total_new_count" to found.count { days(it.str("created")) < 1 }, "total_deals_count" to found.size))
        }))
    }

    post("api/v2/deals") { c ->
        val b = c.json
        val pipeline = b.str("pipeline_id")?.let { s.newPipelines.inCompany(it, c.company) } ?: s.newPipelines.of(c.company).firstOrNull()
            ?: return@post fail(400, "no pipeline", "Please choose a pipeline.")
        val id = s.newId()
        val d = s.newDeals.put(id, obj("id" to id, "created" to isoNow(), "owner_id" to c.userId, "pipeline_id" to pipeline.str("pipeline_id"),
            "stage_id" to null,
            "_stage_entered" to isoNow(), "fields_values" to JsonObject(), "files" to emptyList<Any>(), "tags" to emptyList<String>(),
            "related_contacts" to emptyList<Any>(), "related_external_contacts" to emptyList<Any>(), "_company" to c.company))
        // Entering the first stage is the deal's first transition; the app reads the current stage from the last one.
        s.moveStage(d, c, b.str("stage_id") ?: pipeline.arrOf("stages")?.firstOrNull()?.asJsonObject?.str("stage_id"))
        s.applyNewDeal(d, b, c)
        if (fieldValue(d, "name").isNullOrBlank()) {
            s.newDeals.remove(id)
            return@post fail(400, "name is required", "Please enter a deal name.")
        }
        ok(s.newDealOut(d))
    }

    get("api/v2/deals/{dealId}") { c -> s.newDeals.inCompany(c.p("dealId"), c.company)?.let { ok(s.newDealOut(it)) } ?: notFound("deal") }

    put("api/v2/deals/{dealId}") { c ->
        val d = s.newDeals.inCompany(c.p("dealId"), c.company) ?: return@put notFound("deal")
        s.applyNewDeal(d, c.json, c)
        ok(s.newDealOut(d))
    }

    delete("api/v2/deals/{dealId}") { c ->
        s.newDeals.inCompany(c.p("dealId"), c.company) ?: return@delete notFound("deal")
        s.newDeals.remove(c.p("dealId"))
        done()
    }

    put("api/v2/deals/{dealId}/win") { c ->
        val d = s.newDeals.inCompany(c.p("dealId"), c.company) ?: return@put notFound("deal")
        s.moveStage(d, c, s.finalStage(d, "won"), notes = c.json.str("notes"))
        (d.objOf("fields_values") ?: JsonObject().also { d.add("fields_values", it) })
            .add("actual_close_date", arr(listOf(obj("value" to (c.json.str("actual_closed_date") ?: isoNow())))))
        ok(s.newDealOut(d))
    }

    put("api/v2/deals/{dealId}/lose") { c ->
        val d = s.newDeals.inCompany(c.p("dealId"), c.company) ?: return@put notFound("deal")
        s.moveStage(d, c, s.finalStage(d, "lost"), c.json.str("lost_reason"), c.json.str("notes"))
        (d.objOf("fields_values") ?: JsonObject().also { d.add("fields_values", it) })
            .add("actual_close_date", arr(listOf(obj("value" to (c.json.str("actual_closed_date") ?: isoNow())))))
        ok(s.newDealOut(d))
    }

    post("api/v2/deals/{dealId}/undo") { c ->
        val d = s.newDeals.inCompany(c.p("dealId"), c.company) ?: return@post notFound("deal")
        s.undo(d, c)
        d.objOf("fields_values")?.remove("actual_close_date")
        ok(s.newDealOut(d))
    }

    post("api/v2/deals/{dealId}/files") { c ->
        val d = s.newDeals.inCompany(c.p("dealId"), c.company) ?: return@post notFound("deal")
        val upload = s.uploads[c.json.objOf("metadata")?.str("data_id").orEmpty()] ?: return@post notFound("upload")
        (d.arrOf("files") ?: JsonArray().also { d.add("files", it) }).add(s.fileMetadata(upload, c))
        done()
    }

    post("api/v2/deals/{dealId}/notes") { c ->
        val d = s.newDeals.inCompany(c.p("dealId"), c.company) ?: return@post notFound("deal")
        val id = s.newId()
        val now = isoNow()
        ok(s.dealNotes.put(id, obj("id" to id, "note" to c.json.str("title"), "note_preview" to c.json.str("body"), "created" to now,
            "updated" to now, "owner_id" to c.userId, "author_name" to c.user.str("name"), "contacts" to emptyList<Any>(),
            "_deals" to listOf(d.str("id")), "_company" to c.company)))
    }

    get("api/v2/deals/{dealId}/notes/{noteId}") { c -> s.dealNotes.inCompany(c.p("noteId"), c.company)?.let { ok(it) } ?: notFound("note") }

    put("api/v2/deals/{dealId}/notes/{noteId}") { c ->
        val note = s.dealNotes.inCompany(c.p("noteId"), c.company) ?: return@put notFound("note")
        c.json.str("title")?.let { note.addProperty("note", it) }
        c.json.str("body")?.let { note.addProperty("note_preview", it) }
        note.addProperty("updated", isoNow())
        ok(note)
    }

    delete("api/v2/deals/{dealId}/notes/{noteId}") { c ->
        s.dealNotes.inCompany(c.p("noteId"), c.company) ?: return@delete notFound("note")
        s.dealNotes.remove(c.p("noteId"))
        done()
    }

    get("api/v2/deals/{dealId}/overdue") { c ->
        val id = c.p("dealId")
        s.overdue(c) { id in it.strings("related_deals") }
    }

    get("api/v2/deals/{dealId}/proceedings") { c ->
        val id = c.p("dealId")
        val d = s.newDeals.inCompany(id, c.company) ?: return@get notFound("deal")
        val notes = s.dealNotes.of(c.company).filter { id in it.strings("_deals") }.map { note ->
            note.str("created").orEmpty() to obj("proceeding_id" to note.str("id"), "proceeding_type" to Catalogue.activityType("deal_note", "Note", "note", false),
                "feed_tstamp" to note.str("created"), "details" to note.publicObj())
        }
        val files = (d.arrOf("files") ?: JsonArray()).map { it.asJsonObject }.map { file ->
            file.str("uploaded_at").orEmpty() to obj("proceeding_id" to file.str("file_id"), "proceeding_type" to Catalogue.activityType("deal_file", "File", "file", false),
                "feed_tstamp" to file.str("uploaded_at"), "details" to obj("file_id" to file.str("file_id"), "file_name" to file.str("file_name"),
                    "file_size" to (file.str("bytes")?.toLongOrNull() ?: 0L), "mime_type" to file.str("mime_type"),
                    "uploaded_at" to file.str("uploaded_at"), "uploader" to file.get("uploader")))
        }
        val changes = (d.arrOf("_log") ?: JsonArray()).map { it.asJsonObject }.map { change ->
            change.str("when").orEmpty() to obj("proceeding_id" to change.str("id"),
                "proceeding_type" to Catalogue.activityType("deal_lifecycle_event", "Change", "change_log", false), "feed_tstamp" to change.str("when"),
                "details" to obj("changes" to change.get("changes"), "user" to s.userRef(change.str("who")),
                    "created" to change.bool("created"), "updated" to (change.bool("created") != true)))
        }
        s.proceedings(c, notes + files + changes) { id in it.strings("related_deals") }
    }

    // Workflows: pipelines of contacts.
    get("api/v1/contacts/pipelines") { c -> ok(obj("pipelines" to s.workflows.of(c.company).map { s.withCreator(it) })) }

    get("api/v1/contacts/pipelines/{pipelineId}/leads") { c ->
        val pipeline = s.workflows.inCompany(c.p("pipelineId"), c.company)?.let { s.withCreator(it) } ?: return@get notFound("workflow")
        val q = ContactQuery(s, c.userId)
        val condition = q.parse(c.q("query"))
        val stuck = c.qBool("stuck") == true
        val page = c.qInt("page", 1)
        val perPage = c.qInt("per_page", c.qInt("limit", 30))
        val leads = s.contacts.of(c.company).filter { q.matches(it, condition) }
        ok(obj("stages" to (pipeline.arrOf("stages") ?: JsonArray()).map { e ->
            val stage = e.asJsonObject
            val found = q.sort(leads.filter { contact ->
                val info = contact.objOf("stages_info")?.objOf(c.p("pipelineId"))
                info?.str("_stage_id") == stage.str("stage_id") &&
                    (!stuck || System.currentTimeMillis() - (parseIso(info?.str("entered_date")) ?: 0L) > (stage.long("days_limit") ?: 14L) * DAY)
            }, c.q("sort"))
            obj("leads" to found.page(page, perPage).map { obj("contact" to s.contactOut(it, c)) }, "stage" to stage,
                "meta" to obj("next_page_url" to if (page * perPage < found.size) "page=${page + 1}" else "",
                    "total_leads_count" to found.size, "total_new_count" to found.count { days(it.objOf("stages_info")?.objOf(c.p("pipelineId"))?.str("entered_date")) < 1 }))
        }))
    }

    get("api/v1/contacts/{contactId}/pipelines_log") { c ->
        val contact = s.contacts.inCompany(c.p("contactId"), c.company) ?: return@get notFound("contact")
        ok(obj("pipelines" to (contact.objOf("_workflow_log")?.entrySet() ?: emptySet()).mapNotNull { (pipelineId, log) ->
            val pipeline = s.workflows[pipelineId]?.let { s.withCreator(it) } ?: return@mapNotNull null
            obj("pipeline_color" to pipeline.str("color"), "pipeline_id" to pipelineId, "pipeline_name" to pipeline.str("name"),
                "fields" to emptyList<Any>(), "transitions" to log.asJsonArray.map { it.asJsonObject }.map { t ->
                    obj("from_stage" to pipeline.stage(t.str("from")), "to_stage" to pipeline.stage(t.str("to")), "notes" to t.str("notes"),
                        "when" to t.str("when"), "who" to s.userRef(t.str("who")))
                })
        }))
    }

    post("api/v2/leads/{leadId}/{pipelineId}/move") { c ->
        s.leadAction(c) { contact, pipeline -> s.moveLead(contact, pipeline, c.json.str("stage_id"), c) }
    }

    post("api/v2/leads/{leadId}/{pipelineId}/successful") { c ->
        s.leadAction(c) { contact, pipeline -> s.moveLead(contact, pipeline, s.roleStage(pipeline, "won"), c, c.json.str("notes")) }
    }

    post("api/v2/leads/{leadId}/{pipelineId}/unsuccessful") { c ->
        s.leadAction(c) { contact, pipeline ->
            s.moveLead(contact, pipeline, s.roleStage(pipeline, "lost"), c, c.json.str("notes"), c.json.str("lost_reason"))
        }
    }

    post("api/v2/leads/{leadId}/{pipelineId}/undo") { c ->
        s.leadAction(c) { contact, pipeline ->
            val pipelineId = pipeline.str("pipeline_id")!!
            val log = contact.objOf("_workflow_log")?.arrOf(pipelineId)
            if (log != null && log.size() > 0) {
                val last = log.remove(log.size() - 1).asJsonObject
                val back = last.str("from")
                if (back == null) contact.objOf("stages_info")?.remove(pipelineId)
                else pipeline.stage(back)?.let { stage ->
                    contact.objOf("stages_info")?.add(pipelineId, obj("pipeline_id" to pipelineId, "pipeline_name" to pipeline.str("name"),
                        "stage_name" to stage.str("name"), "entered_date" to isoNow(), "is_final" to (stage.objOf("role")?.bool("is_final") ?: false),
                        "_stage_id" to back))
                }
                s.touch(contact, c)
            }
        }
    }

    delete("api/v2/leads/{leadId}/{pipelineId}") { c ->
        s.leadAction(c) { contact, pipeline ->
            contact.objOf("stages_info")?.remove(pipeline.str("pipeline_id"))
            contact.objOf("_workflow_log")?.remove(pipeline.str("pipeline_id"))
            s.touch(contact, c)
        }
    }

    get("api/v1/agenda/stuck_deal_pipelines") { c ->
        val stuck = s.stuckDeals(c.company)
        ok(obj("blocks" to (s.newPipelines.of(c.company) + s.pipelines.of(c.company)).map { p ->
            obj("block_id" to p.str("pipeline_id"), "block_name" to p.str("name"),
                "block_amount" to stuck.count { it.str("pipeline_id") == p.str("pipeline_id") }.toString())
        }))
    }

    get("api/v1/agenda/stuck_lead_pipelines") { c ->
        val stuck = s.stuckLeads(c.company)
        ok(obj("blocks" to s.workflows.of(c.company).map { p ->
            obj("block_id" to p.str("pipeline_id"), "block_name" to p.str("name"),
                "block_amount" to stuck.count { it.objOf("stages_info")?.has(p.str("pipeline_id")) == true }.toString())
        }))
    }
}
