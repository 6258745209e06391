// Stands in for the app's server: contacts and companies (lists with search, sort and paging,
// create, read, update, delete, trash), their fields, tags, privacy, owner, importance,
// reminders, summary, social profiles (with the ones the social data service knows, suggested by
// name or e-mail), duplicates and merge, suggestions, vCard export, import and saved searches.
package com.prilelin.client.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

private val DAY = TimeUnit.DAYS.toMillis(1)

/** Keeps only the field values that hold something; a field left with none is dropped. */
internal fun cleanFields(fields: JsonObject?): JsonObject {
    val out = JsonObject()
    fields?.entrySet()?.forEach { (name, list) ->
        val kept = JsonArray()
        (if (list.isJsonArray) list.asJsonArray else JsonArray()).forEach { e ->
            val f = e.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEach
            val value = f.str("value")
            if (!value.isNullOrBlank()) kept.add(obj(
                "label" to (f.str("label")?.takeIf { it.isNotEmpty() } ?: name),
                "modifier" to f.str("modifier").orEmpty(),
                "value" to value,
                "extra_value" to f.str("extra_value"),
                "is_primary" to (f.bool("is_primary") ?: false),
            ))
        }
        if (kept.size() > 0) {
            // One value of a multiple field is the primary one; the first when none was chosen.
            if (kept.none { it.asJsonObject.bool("is_primary") == true }) kept[0].asJsonObject.addProperty("is_primary", true)
            out.add(name, kept)
        }
    }
    return out
}

internal fun Store.newContact(c: Call, recordType: String, fields: JsonObject, tags: List<String> = emptyList()): JsonObject {
    val id = newId()
    val now = isoNow()
    return contacts.put(id, obj(
        "id" to id,
        "record_type" to recordType,
        "object_type" to "contact",
        "fields" to cleanFields(fields),
        "tags" to tags.distinct().map { tagOf(it) },
        "privacy" to obj("edit" to null, "read" to null),
        "owner_id" to c.userId,
        "creator_id" to c.userId,
        "creator" to c.user.str("name"),
        "updater" to c.user.str("name"),
        "created" to now,
        "updated" to now,
        "is_important" to false,
        "is_editable" to true,
        "avatar_url" to null,
        "children" to emptyList<String>(),
        "employers_info" to emptyList<Any>(),
        "stages_info" to JsonObject(),
        "contexts" to emptyList<Any>(),
        "reminder" to null,
        "last_contacted" to null,
        "_company" to c.company,
    ))
}

/**
 * Ties a person's employment entries to company contacts: an entry names its company, which is
 * found by name (or added as a company contact) and stands as the entry's extra value. The
 * person's title and parent company are those of the current job, a present one (the primary
 * first, as the app's employment views order them), or none.
 */
internal fun Store.linkEmployment(contact: JsonObject, c: Call) {
    val fields = contact.objOf("fields") ?: return
    val entries = fields.arrOf("contact employment") ?: return
    val employers = JsonArray()
    val present = mutableListOf<Pair<JsonObject, JsonObject>>()
    entries.map { it.asJsonObject }.forEach { entry ->
        val job = parseJson(entry.str("value").orEmpty())?.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEach
        if (job.bool("is_present") == true) present += entry to job
        val name = job.str("company_name")?.takeIf { it.isNotBlank() } ?: return@forEach
        val company = entry.str("extra_value")?.let { contacts.inCompany(it, c.company) }?.takeIf { it.str("record_type") == "company" }
            ?: contacts.of(c.company).firstOrNull { it.str("record_type") == "company" && contactName(it).equals(name, ignoreCase = true) }
            ?: newContact(c, "company", obj("company name" to listOf(obj("label" to "company name", "modifier" to "", "value" to name))))
        entry.addProperty("extra_value", company.str("id"))
        employers.add(obj("company_name" to contactName(company), "contact_id" to company.str("id"), "avatar_url" to company.str("avatar_url")))
    }
    contact.add("employers_info", employers)
    val (entry, job) = present.firstOrNull { it.first.bool("is_primary") == true } ?: present.firstOrNull() ?: (null to null)
    fun put(name: String, value: String?, extra: String?) {
        if (value.isNullOrBlank()) fields.remove(name)
        else fields.add(name, arr(listOf(obj("label" to name, "modifier" to "", "value" to value, "extra_value" to extra, "is_primary" to true))))
    }
    put("title", job?.str("title"), null)
    put("parent company", job?.str("company_name"), entry?.str("extra_value"))
}

internal fun tagOf(name: String) = obj("id" to "tag_" + Integer.toHexString(name.lowercase().hashCode()), "tag" to name)

internal fun Store.touch(contact: JsonObject, c: Call) {
    contact.addProperty("updated", isoNow())
    contact.addProperty("updater", c.user.str("name"))
}

/** The contact as the app reads it: its name, reminder, a company's people and whether this user may edit it. */
internal fun Store.contactOut(contact: JsonObject, c: Call): JsonObject {
    val out = contact.publicObj()
    out.addProperty("name", contactName(contact))
    val edit = contact.objOf("privacy")?.objOf("edit")
    val editable = edit == null || contact.str("owner_id") == c.userId || contact.str("creator_id") == c.userId ||
        c.userId in edit.strings("user_ids")
    out.addProperty("is_editable", editable)
    // A company's children are the people whose employment links to it.
    if (contact.str("record_type") == "company") out.add("children", arr(contacts.of(c.company)
        .filter { p -> p.arrOf("employers_info")?.any { it.asJsonObject.str("contact_id") == contact.str("id") } == true }
        .map { it.str("id") }))
    contact.objOf("_reminder")?.let { r ->
        val due = parseIso(r.str("due")) ?: System.currentTimeMillis()
        val days = ceil((due - System.currentTimeMillis()).toDouble() / DAY).toInt()
        out.add("reminder", obj("period" to r.long("period"), "triggered" to (days <= 0), "active" to true, "days_till_triggered" to days))
    }
    return out
}

internal fun Store.relatedContact(contact: JsonObject): JsonObject {
    val fields = contact.objOf("fields")
    fun values(name: String) = fields?.arrOf(name)?.mapNotNull { it.asJsonObject.str("value") } ?: emptyList()
    return obj(
        "id" to contact.str("id"),
        "name" to contactName(contact),
        "title" to values("title").firstOrNull(),
        "subtitle" to (values("company name").firstOrNull() ?: values("title").firstOrNull()),
        "email" to values("email"),
        "phones" to (fields?.arrOf("phone") ?: JsonArray()),
        "is_viewable" to true,
        "avatar_url" to contact.str("avatar_url"),
        "contact_type" to contact.str("record_type"),
        "stages_info" to contact.objOf("stages_info"),
    )
}

internal fun meta(total: Int, page: Int, perPage: Int) = obj(
    "total" to total,
    "pages" to if (perPage > 0) (total + perPage - 1) / perPage else 1,
    "page" to page,
    "per_page" to perPage,
    "has_more" to (page * perPage < total),
)

internal fun <T> List<T>.page(page: Int, perPage: Int): List<T> =
    if (perPage <= 0) this else drop((page - 1).coerceAtLeast(0) * perPage).take(perPage)

private fun Store.visibleContacts(c: Call): List<JsonObject> = contacts.of(c.company).filter { contact ->
    val read = contact.objOf("privacy")?.objOf("read")
    val edit = contact.objOf("privacy")?.objOf("edit")
    read == null || contact.str("owner_id") == c.userId || contact.str("creator_id") == c.userId ||
        c.userId in read.strings("user_ids") || (edit != null && c.userId in edit.strings("user_ids"))
}

private fun Store.vcard(contact: JsonObject): String {
    val fields = contact.objOf("fields")
    fun values(name: String) = fields?.arrOf(name)?.map { it.asJsonObject } ?: emptyList()
    fun first(name: String) = values(name).firstOrNull()?.str("value").orEmpty()
    return buildString {
        append("BEGIN:VCARD\r\nVERSION:3.0\r\n")
        if (contact.str("record_type") == "company") {
            append("FN:${first("company name")}\r\nORG:${first("company name")}\r\n")
        } else {
            append("N:${first("last name")};${first("first name")};;;\r\n")
            append("FN:${contactName(contact)}\r\n")
            first("title").takeIf { it.isNotEmpty() }?.let { append("TITLE:$it\r\n") }
        }
        values("email").forEach { append("EMAIL;TYPE=${it.str("modifier")?.uppercase()}:${it.str("value")}\r\n") }
        values("phone").forEach { append("TEL;TYPE=${it.str("modifier")?.uppercase()}:${it.str("value")}\r\n") }
        values("URL").forEach { append("URL:${it.str("value")}\r\n") }
        values("description").forEach { append("NOTE:${it.str("value")}\r\n") }
        append("END:VCARD\r\n")
    }
}

/** Reads the cards of a vCard file into (record type, fields) pairs. */
internal fun parseVcards(text: String): List<Pair<String, JsonObject>> =
    text.split(Regex("(?i)BEGIN:VCARD")).drop(1).map { card ->
        val fields = JsonObject()
        fun add(name: String, modifier: String, value: String) {
            if (value.isBlank()) return
            val list = fields.arrOf(name) ?: JsonArray().also { fields.add(name, it) }
            list.add(obj("label" to name, "modifier" to modifier, "value" to value.trim(), "is_primary" to (list.size() == 0)))
        }
        var org = ""
        var hasName = false
        card.lines().map { it.trim() }.filter { it.contains(":") }.forEach { line ->
            val key = line.substringBefore(":")
            val value = line.substringAfter(":")
            val prop = key.substringBefore(";").uppercase()
            val type = Regex("(?i)TYPE=([A-Z]+)").find(key)?.groupValues?.get(1)?.lowercase().orEmpty()
            when (prop) {
                "N" -> value.split(";").let { parts ->
                    add("last name", "", parts.getOrElse(0) { "" }); add("first name", "", parts.getOrElse(1) { "" })
                    hasName = parts.take(2).any { it.isNotBlank() }
                }
                "FN" -> if (!hasName && value.isNotBlank()) {
                    add("first name", "", value.substringBefore(" ")); add("last name", "", value.substringAfter(" ", ""))
                    hasName = true
                }
                "EMAIL" -> add("email", type.takeIf { it in listOf("work", "personal", "other") } ?: "other", value)
                "TEL" -> add("phone", type.takeIf { it in listOf("work", "mobile", "home", "main", "other") } ?: (if (type == "cell") "mobile" else "other"), value)
                "TITLE" -> add("title", "", value)
                "URL" -> add("URL", "other", value)
                "NOTE" -> add("description", "other", value)
                "ORG" -> org = value.substringBefore(";")
            }
        }
        if (hasName) {
            if (org.isNotBlank()) add("parent company", "", org)
            "person" to fields
        } else {
            add("company name", "", org)
            "company" to fields
        }
    }.filter { (_, fields) -> fields.size() > 0 }

internal fun Router.contactRoutes(s: Store) {

    get("api/v1/contacts") { c ->
        val q = ContactQuery(s, c.userId)
        val page = c.qInt("page", 1)
        val perPage = c.qInt("per_page", 30)
        val condition = q.parse(c.q("query"))
        val found = q.sort(s.visibleContacts(c).filter { q.matches(it, condition) }, c.q("sort"))
        ok(obj("meta" to meta(found.size, page, perPage), "resources" to found.page(page, perPage).map { s.contactOut(it, c) }, "contacts" to emptyList<Any>()))
    }

    get("api/v1/contact") { c ->
        val ids = c.q("id").orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
        val found = ids.mapNotNull { s.contacts.inCompany(it, c.company) }
        ok(obj("meta" to meta(found.size, 1, found.size), "resources" to found.map { s.contactOut(it, c) }, "contacts" to emptyList<Any>()))
    }

    get("api/v1/contact/{contactId}") { c ->
        val contact = s.contacts.inCompany(c.p("contactId"), c.company) ?: return@get notFound("contact")
        ok(obj("meta" to meta(1, 1, 1), "resources" to listOf(s.contactOut(contact, c)), "contacts" to emptyList<Any>()))
    }

    post("api/v1/contact") { c ->
        val b = c.json
        val type = b.str("record_type") ?: b.str("contact_type") ?: "person"
        val fields = b.objOf("fields") ?: JsonObject()
        if (cleanFields(fields).size() == 0) return@post fail(400, "no fields", "Please fill in at least one field.")
        val contact = s.newContact(c, type, fields)
        s.linkEmployment(contact, c)
        b.strings("file_ids").forEach { dataId -> s.attachFile(c, contact, dataId, null, null) }
        ok(s.contactOut(contact, c))
    }

    put("api/v1/contact/{contactId}") { c ->
        val contact = s.contacts.inCompany(c.p("contactId"), c.company) ?: return@put notFound("contact")
        val b = c.json
        if (c.q("replace") == "1" || b.has("privacy")) {
            b.objOf("privacy")?.let { contact.add("privacy", it) }
        }
        b.objOf("fields")?.let { fields ->
            val current = contact.objOf("fields") ?: JsonObject().also { contact.add("fields", it) }
            val cleaned = cleanFields(fields)
            fields.keySet().forEach { name ->
                if (cleaned.has(name)) current.add(name, cleaned.get(name)) else current.remove(name)
            }
            s.linkEmployment(contact, c)
        }
        s.touch(contact, c)
        ok(s.contactOut(contact, c))
    }

    delete("api/v1/contact/{contactId}") { c ->
        val contact = s.contacts.inCompany(c.p("contactId"), c.company) ?: return@delete notFound("contact")
        s.contacts.remove(contact.str("id")!!)
        contact.addProperty("_deleted", isoNow())
        s.trash.put(contact.str("id")!!, contact)
        done()
    }

    get("api/v1/contacts/trashbin") { c ->
        val q = ContactQuery(s, c.userId)
        val text = c.q("query")
        val found = s.trash.of(c.company)
            .filter { text.isNullOrEmpty() || q.matches(it, obj("__any" to obj("starts_with" to text))) }
            .sortedByDescending { it.str("_deleted") }
            .take(c.qInt("limit", Int.MAX_VALUE))
        ok(obj("meta" to meta(found.size, 1, found.size), "contacts" to found.map { s.contactOut(it, c) }, "resources" to emptyList<Any>()))
    }

    get("api/v1/contacts/fields") { _ -> ok(obj("tabs" to Catalogue.tabs())) }
    get("api/v1/contacts/metadata") { _ -> ok(obj("fields" to Catalogue.metadata())) }
    get("api/v1/contacts/column_catalogue") { _ -> ok(obj("columns" to Catalogue.columns())) }

    get("api/v1/contacts/saved_search") { c -> ok(obj("resources" to s.savedSearches.of(c.company))) }

    // Searches are saved on the web client; the app only lists them. This stands in for saving one there.
    post("api/v1/contacts/saved_search") { c ->
        val b = c.json
        val id = s.newId()
        ok(s.savedSearches.put(id, obj("id" to id, "name" to b.str("name"), "query" to b.str("query"), "sort" to (b.str("sort") ?: "name:asc"),
            "is_important" to false, "is_shared" to false, "_company" to c.company)))
    }

    get("api/v1/contacts/tags") { c ->
        val start = c.q("starts_with").orEmpty()
        val names = s.contacts.of(c.company).flatMap { it.arrOf("tags")?.mapNotNull { t -> t.asJsonObject.str("tag") } ?: emptyList() }
            .distinctBy { it.lowercase() }
            .filter { it.startsWith(start, ignoreCase = true) }
            .sortedBy { it.lowercase() }
            .take(c.qInt("limit", Int.MAX_VALUE))
        ok(obj("tags" to names.map { tagOf(it) }))
    }

    put("api/v1/contacts/{contactId}/tags") { c ->
        val contact = s.contacts.inCompany(c.p("contactId"), c.company) ?: return@put notFound("contact")
        contact.add("tags", arr(c.json.strings("tags").filter { it.isNotBlank() }.distinct().map { tagOf(it) }))
        s.touch(contact, c)
        done()
    }

    put("api/v1/contacts/important") { c ->
        val important = c.json.bool("is_important") ?: true
        c.json.strings("contact_ids").mapNotNull { s.contacts.inCompany(it, c.company) }.forEach {
            it.addProperty("is_important", important)
            s.touch(it, c)
        }
        done()
    }

    put("api/v1/contacts/{contactId}/owner") { c ->
        val contact = s.contacts.inCompany(c.p("contactId"), c.company) ?: return@put notFound("contact")
        contact.add("owner_id", toJson(c.json.str("owner_id")))
        s.touch(contact, c)
        done()
    }

    put("api/v1/contact/{contactId}/reminder") { c ->
        val contact = s.contacts.inCompany(c.p("contactId"), c.company) ?: return@put notFound("contact")
        val period = c.json.long("period") ?: 0L
        // The reminder comes due a period after the last touch; a manual touch sets that date.
        val from = parseIso(c.json.str("manual_touch")) ?: System.currentTimeMillis()
        contact.add("_reminder", obj("period" to period, "due" to iso(from + period * DAY)))
        s.touch(contact, c)
        ok(s.contactOut(contact, c).objOf("reminder")!!)
    }

    delete("api/v1/contacts/reminders") { c ->
        c.json.strings("contact_ids").mapNotNull { s.contacts.inCompany(it, c.company) }.forEach {
            it.remove("_reminder")
            s.touch(it, c)
        }
        done()
    }

    put("api/contacts/last_viewed/{contactId}") { c -> s.markViewed(c) }
    put("api/v1/contact/last_viewed/{contactId}") { c -> s.markViewed(c) }

    get("api/v1/contact/{contactId}/summary") { c ->
        val contact = s.contacts.inCompany(c.p("contactId"), c.company) ?: return@get notFound("contact")
        ok(obj("contact" to s.contactOut(contact, c), "dossier" to s.dossier(contact.str("record_type"), contact.objOf("fields")),
            "human_readable" to s.smartSummary(contact)))
    }

    get("api/v1/summary") { c ->
        val request = parseJson(c.q("query").orEmpty())?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val type = request.str("record_type") ?: "person"
        val fields = cleanFields(request.objOf("fields"))
        val contact = obj("id" to "", "record_type" to type, "fields" to fields, "children" to emptyList<String>(),
            "is_editable" to false, "is_important" to false, "employers_info" to emptyList<Any>(), "stages_info" to JsonObject(),
            "contexts" to emptyList<Any>(), "tags" to emptyList<Any>())
        ok(obj("contact" to contact.apply { addProperty("name", contactName(contact)) }, "dossier" to s.dossier(type, fields),
            "human_readable" to s.smartSummary(contact)))
    }

    // Reads free text (a profile link, an e-mail address or a name) into the fields of a query.
    post("api/v1/summary/freetext") { c ->
        val text = c.json.str("freetext").orEmpty().trim()
        fun field(name: String, modifier: String, value: String) =
            name to listOf(obj("label" to name, "modifier" to modifier, "value" to value, "is_primary" to true))
        val network = listOf("linkedin", "twitter", "facebook", "instagram", "youtube", "tiktok").firstOrNull { text.contains(it, ignoreCase = true) }
        val fields = when {
            network != null -> obj(field(network, "", text))
            text.contains("@") -> obj(field("email", "other", text))
            text.startsWith("http") -> obj(field("URL", "other", text))
            else -> obj(field("first name", "", text.substringBefore(" ")), field("last name", "", text.substringAfter(" ", "")))
        }
        ok(obj("freetext_query" to obj("query" to obj("record_type" to "person", "fields" to fields))))
    }

    get("api/v1/contact/{contactId}/profiles") { c ->
        val contact = s.contacts.inCompany(c.p("contactId"), c.company) ?: return@get notFound("contact")
        ok(s.socialProfiles(contact, c.company))
    }

    get("api/v1/profiles") { c ->
        val fields = parseJson(c.q("fields").orEmpty())?.takeIf { it.isJsonObject }?.asJsonObject
        ok(s.socialProfiles(obj("fields" to cleanFields(fields)), c.company))
    }

    // The social data service finds profiles on the networks; the app only reads them. This stands
    // in for what it found: a profile of a network ("linkedins"...) at an address, with the name and
    // e-mail it gives.
    post("api/v1/profiles") { c ->
        val b = c.json
        val network = b.str("network")?.takeIf { it in socialKeys.values } ?: return@post fail(400, "unknown network")
        val url = b.str("url")?.takeIf { it.isNotBlank() } ?: return@post fail(400, "no url")
        val id = s.newId()
        ok(s.knownProfiles.put(id, obj("id" to id, "network" to network, "url" to url, "name" to b.str("name"), "email" to b.str("email"),
            "description" to b.str("description"), "_company" to c.company)))
    }

    put("api/v1/contact/{contactId}/profiles") { c -> s.changeProfiles(c, "accept", "_declined", add = false); s.changeProfiles(c, "accept", "_accepted", add = true) }
    put("api/v1/contact/{contactId}/profiles/declined") { c -> s.changeProfiles(c, "identities", "_declined", add = true) }
    delete("api/v1/contact/{contactId}/profiles/declined") { c -> s.changeProfiles(c, "identities", "_declined", add = false) }

    // A contact's signals come from what it holds: its birthday, on the day it falls.
    get("api/insights/opportunities") { c ->
        val page = c.qInt("page", 1)
        val perPage = c.qInt("per_page", 30)
        val contact = s.contacts.inCompany(c.q("contact_id").orEmpty(), c.company)
        val today = isoNow().substring(5, 10)
        val signals = if (contact == null || c.q("filter_type") !in listOf(null, "all", "birthday")) emptyList() else
            (contact.objOf("fields")?.arrOf("birthday")?.mapNotNull { it.asJsonObject.str("value") } ?: emptyList())
                .filter { parseIso(it)?.let { day -> iso(day).substring(5, 10) } == today }.take(1).map {
                    obj("id" to "birthday-${contact.str("id")}", "date" to isoNow().substring(0, 10) + "T00:00:00", "age" to null,
                        "type" to "birthday", "title" to "Birthday", "source" to "nimble", "what" to null,
                        "tstamp" to System.currentTimeMillis(), "user_id" to c.userId, "contact_id" to contact.str("id"),
                        "full_name" to contactName(contact), "avatar_url" to contact.str("avatar_url"),
                        "social_id" to contact.str("id"), "object_id" to contact.str("id"), "object_url" to null, "screen_name" to null)
                }
        ok(obj("meta" to meta(signals.size, page, perPage), "resources" to signals.page(page, perPage)))
    }

    post("api/v1/contacts/duplicates") { c ->
        val fields = cleanFields(c.json.objOf("fields"))
        ok(obj("duplicates" to s.duplicatesOf(c, c.json.str("type"), fields, null).map { obj("contact" to s.contactOut(it, c)) }))
    }

    get("api/v1/contact/{contactId}/duplicates") { c ->
        val contact = s.contacts.inCompany(c.p("contactId"), c.company) ?: return@get notFound("contact")
        ok(obj("duplicates" to s.duplicatesOf(c, contact.str("record_type"), contact.objOf("fields")!!, contact.str("id"))
            .map { obj("contact" to s.contactOut(it, c)) }))
    }

    post("api/v1/contact/{contactId}/merge") { c ->
        val primary = s.contacts.inCompany(c.p("contactId"), c.company) ?: return@post notFound("contact")
        val fields = primary.objOf("fields")!!
        c.json.strings("contact_ids").filter { it != primary.str("id") }.mapNotNull { s.contacts.inCompany(it, c.company) }.forEach { other ->
            other.objOf("fields")?.entrySet()?.forEach { (name, list) ->
                val mine = fields.arrOf(name)
                if (mine == null) fields.add(name, list.deepCopy())
                else if (Catalogue.def(name)?.multiples != false) list.asJsonArray.forEach { v ->
                    if (mine.none { it.asJsonObject.str("value") == v.asJsonObject.str("value") }) {
                        mine.add(v.deepCopy().asJsonObject.apply { addProperty("is_primary", false) })
                    }
                }
            }
            val tags = (primary.arrOf("tags")!! + other.arrOf("tags")!!).map { it.asJsonObject.str("tag").orEmpty() }.distinct()
            primary.add("tags", arr(tags.map { tagOf(it) }))
            s.activities.rows.values.forEach { a -> s.replaceRelatedContact(a, other.str("id")!!, primary.str("id")!!) }
            s.contacts.remove(other.str("id")!!)
        }
        s.touch(primary, c)
        ok(s.contactOut(primary, c))
    }

    get("api/v1/contacts/suggestions") { c ->
        ok(obj("contacts" to s.suggest(c).map { s.relatedContact(it) }))
    }

    get("api/v1/contacts/suggestions/full") { c ->
        val found = s.suggest(c)
        ok(obj("meta" to meta(found.size, 1, found.size), "contacts" to found.map { s.contactOut(it, c) }, "resources" to emptyList<Any>()))
    }

    get("api/v1/suggestions/emails") { c ->
        val text = c.q("query").orEmpty()
        val suggestions = s.visibleContacts(c).flatMap { contact ->
            contact.objOf("fields")?.arrOf("email")?.mapNotNull { it.asJsonObject.str("value") }?.map { it to contact } ?: emptyList()
        }.filter { (email, contact) -> email.contains(text, ignoreCase = true) || contactName(contact).contains(text, ignoreCase = true) }
            .map { (email, contact) ->
                obj("email" to email, "full_name" to contactName(contact), "entity_type" to contact.str("record_type"),
                    "details" to s.relatedContact(contact))
            }
        ok(obj("suggestions" to suggestions))
    }

    get("api/contacts/export/vcard/{contactId}") { c ->
        val contact = s.contacts.inCompany(c.p("contactId"), c.company) ?: return@get notFound("contact")
        okhttp3.mockwebserver.MockResponse().setResponseCode(200)
            .setHeader("Content-Type", "text/vcard; charset=utf-8")
            .setHeader("Content-Disposition", "attachment; filename=\"${contactName(contact).ifEmpty { "contact" }}.vcf\"")
            .setBody(s.vcard(contact))
    }

    post("api/v1/contacts/import") { c ->
        c.json.arrOf("sources")?.forEach { source ->
            val src = source.asJsonObject
            val upload = s.uploads[src.str("data_id").orEmpty()] ?: return@forEach
            val text = String(upload.str("_content")?.let { java.util.Base64.getDecoder().decode(it) } ?: ByteArray(0))
            parseVcards(text).forEach { (type, fields) ->
                // Cards that match a stored contact by e-mail, phone or name merge into it.
                val existing = s.duplicatesOf(c, type, cleanFields(fields), null).firstOrNull()
                val tags = src.strings("tag_list")
                if (existing == null) s.newContact(c, type, fields, tags)
                else {
                    val current = existing.arrOf("tags")!!.map { it.asJsonObject.str("tag").orEmpty() }
                    existing.add("tags", arr((current + tags).distinct().map { tagOf(it) }))
                    s.touch(existing, c)
                }
            }
        }
        done()
    }

    post("api/v1/contact/card_scanning") { c ->
        // No text recognition here: a scan yields the fields of a vCard, when the scanned file is one.
        val upload = s.uploads[c.json.str("scan_data_id").orEmpty()] ?: return@post notFound("scan")
        val text = String(upload.str("_content")?.let { java.util.Base64.getDecoder().decode(it) } ?: ByteArray(0))
        ok(obj("fields" to (parseVcards(text).firstOrNull()?.second?.let { cleanFields(it) } ?: JsonObject())))
    }

    post("api/v1/contact/card_scanning/new_contact") { c ->
        val fields = c.json.objOf("fields") ?: JsonObject()
        val type = if (cleanFields(fields).let { it.has("first name") || it.has("last name") }) "person" else "company"
        ok(s.contactOut(s.newContact(c, type, fields), c))
    }

    post("api/v1/contacts/{contactId}/avatar") { c ->
        val contact = s.contacts.inCompany(c.p("contactId"), c.company) ?: return@post notFound("contact")
        val url = c.json.str("avatar_url")?.takeIf { it.isNotEmpty() }
            ?: c.json.str("data_id")?.let { s.uploads[it]?.str("_file_url") }
            ?: return@post fail(400, "no avatar", "Please choose a picture.")
        contact.addProperty("avatar_url", url)
        s.touch(contact, c)
        ok(obj("avatar_url" to url))
    }

    delete("api/v1/contacts/{contactId}/avatar") { c ->
        val contact = s.contacts.inCompany(c.p("contactId"), c.company) ?: return@delete notFound("contact")
        contact.add("avatar_url", null)
        s.touch(contact, c)
        done()
    }
}

private fun Store.markViewed(c: Call): okhttp3.mockwebserver.MockResponse {
    val contact = contacts.inCompany(c.p("contactId"), c.company) ?: return notFound("contact")
    val viewed = contact.objOf("_viewed") ?: JsonObject().also { contact.add("_viewed", it) }
    viewed.addProperty(c.userId, isoNow())
    return done()
}

private fun Store.suggest(c: Call): List<JsonObject> {
    val text = c.q("query").orEmpty()
    val requireEmail = c.qBool("require_email") ?: false
    val type = c.q("contact_type")
    val q = ContactQuery(this, c.userId)
    return visibleContacts(c)
        .filter { text.isEmpty() || q.matches(it, obj("__any" to obj("starts_with" to text))) }
        .filter { !requireEmail || it.objOf("fields")?.has("email") == true }
        .filter { type == null || it.str("record_type") == type }
        .sortedBy { contactName(it).lowercase() }
        .take(20)
}

/** Contacts of the same type that share an e-mail or phone, or the whole name. */
private fun Store.duplicatesOf(c: Call, type: String?, fields: JsonObject, except: String?): List<JsonObject> {
    fun values(f: JsonObject?, name: String) = f?.arrOf(name)?.mapNotNull { it.asJsonObject.str("value")?.lowercase()?.trim() }?.toSet() ?: emptySet()
    val probe = obj("record_type" to type, "fields" to fields)
    val name = contactName(probe).lowercase()
    val emails = values(fields, "email")
    val phones = values(fields, "phone").map { it.filter(Char::isDigit) }.filter { it.isNotEmpty() }.toSet()
    return contacts.of(c.company).filter { it.str("id") != except && (type == null || it.str("record_type") == type) }.filter { other ->
        val f = other.objOf("fields")
        (emails.isNotEmpty() && values(f, "email").any { it in emails }) ||
            (phones.isNotEmpty() && values(f, "phone").map { it.filter(Char::isDigit) }.any { it in phones }) ||
            (name.isNotEmpty() && contactName(other).lowercase() == name)
    }
}

private fun Store.dossier(type: String?, fields: JsonObject?): JsonObject {
    fun values(name: String) = fields?.arrOf(name)?.mapNotNull { it.asJsonObject.str("value") } ?: emptyList()
    val address = fields?.arrOf("address")?.firstOrNull()?.asJsonObject?.str("value")?.let { parseJson(it) }?.takeIf { it.isJsonObject }?.asJsonObject
    return obj(
        "emails" to values("email"),
        "websites" to values("URL"),
        "phones" to (fields?.arrOf("phone")?.map { it.asJsonObject }?.map { obj("label" to it.str("modifier"), "number" to it.str("value"), "phone" to it.str("value"), "ext" to null) } ?: emptyList()),
        "title" to values("title").firstOrNull(),
        "bio" to values("description").firstOrNull(),
        "domain" to values("domain").firstOrNull(),
        "birthday" to values("birthday").firstOrNull(),
        "location" to address?.let { obj("address" to it.str("street"), "city" to it.str("city"), "country" to it.str("country"), "region" to it.str("state"), "postal_code" to it.str("zip")) },
        "first_name" to values("first name").firstOrNull(),
        "last_name" to values("last name").firstOrNull(),
        "avatar_url" to null,
        "company_name" to (values("company name").firstOrNull() ?: values("parent company").firstOrNull()),
        "contact_type" to (type ?: "person"),
        "social_profiles" to socialProfilesOf(fields, emptyMap()),
        "company_insights" to null,
    )
}

private fun Store.smartSummary(contact: JsonObject): JsonObject {
    val fields = contact.objOf("fields")
    fun values(name: String) = fields?.arrOf(name)?.mapNotNull { it.asJsonObject.str("value") } ?: emptyList()
    return obj(
        "birthday" to values("birthday").firstOrNull(),
        "emails" to values("email").joinToString(", ").ifEmpty { null },
        "importance" to if (contact.bool("is_important") == true) "Important" else null,
        "investments" to null, "languages" to null,
        "location" to null, "places" to null,
        "primary_jobs" to listOfNotNull(values("title").firstOrNull(), values("parent company").firstOrNull()).joinToString(" at ").ifEmpty { null },
        "other_jobs" to null, "matched_keywords" to null, "common_likes" to null, "common_communities" to null,
    )
}

private val socialKeys = mapOf(
    "linkedin" to "linkedins", "twitter" to "twitters", "facebook" to "facebooks", "instagram" to "instagrams",
    "youtube" to "youtubes", "tiktok" to "tiktoks", "foursquare" to "foursquares", "angel list" to "angellists",
    "google plus" to "gpluses", "owler" to "owlers",
)

private fun Store.socialProfilesOf(fields: JsonObject?, extra: Map<String, List<String>>, drop: Map<String, List<String>> = emptyMap()): JsonObject = JsonObject().apply {
    socialKeys.forEach { (field, key) ->
        val urls = (fields?.arrOf(field)?.mapNotNull { it.asJsonObject.str("value") } ?: emptyList()) + (extra[key] ?: emptyList())
        add(key, arr((urls.distinct() - drop[key].orEmpty().toSet()).map { url ->
            obj("name" to null, "description" to null, "url" to url, "communities" to null, "first_name" to null,
                "screen_name" to url.trimEnd('/').substringAfterLast('/'), "profile_url" to url, "profile_id" to url,
                "avatar_url" to null, "hq_avatar_url" to null, "about_me" to null, "influence_score" to null,
                "tweets_count" to null, "favourites_count" to null, "followers_count" to null, "friends_count" to null,
                "listed_count" to null, "location" to null)
        }))
    }
}

/**
 * Profiles the contact's fields name or that were accepted are exact, unless declined; the ones
 * declined are kept apart. The known profiles whose name is the contact's or whose e-mail is one of
 * its e-mails are suggested, until they are accepted or declined.
 */
private fun Store.socialProfiles(contact: JsonObject, company: String): JsonObject {
    fun stored(key: String) = contact.objOf(key)?.entrySet()?.associate { (k, v) -> k to v.asJsonArray.map { it.asString } } ?: emptyMap()
    val declined = stored("_declined")
    val exact = socialProfilesOf(contact.objOf("fields"), stored("_accepted"), declined)
    val name = contactName(contact)
    val emails = contact.objOf("fields")?.arrOf("email")?.mapNotNull { it.asJsonObject.str("value")?.lowercase() }.orEmpty()
    val matching = knownProfiles.of(company).filter { (name.isNotEmpty() && it.str("name").equals(name, ignoreCase = true)) || it.str("email")?.lowercase() in emails }
    val taken = exact.entrySet().associate { (key, list) -> key to list.asJsonArray.map { it.asJsonObject.str("url").orEmpty() } + declined[key].orEmpty() }
    val fuzzy = socialProfilesOf(null, matching.groupBy({ it.str("network")!! }, { it.str("url")!! }), taken)
    fuzzy.entrySet().flatMap { it.value.asJsonArray }.map { it.asJsonObject }.forEach { profile ->
        matching.first { it.str("url") == profile.str("url") }.let { profile.add("name", it.get("name")); profile.add("description", it.get("description")) }
    }
    return obj("exact" to exact, "declined" to socialProfilesOf(null, declined), "fuzzy" to fuzzy)
}

private fun Store.changeProfiles(c: Call, bodyKey: String, key: String, add: Boolean): okhttp3.mockwebserver.MockResponse {
    val contact = contacts.inCompany(c.p("contactId"), c.company) ?: return notFound("contact")
    val stored = contact.objOf(key) ?: JsonObject().also { contact.add(key, it) }
    // The body's "accept" or "identities" maps a network in the plural ("linkedins") to profile ids.
    (c.json.objOf(bodyKey) ?: JsonObject()).entrySet().forEach { (network, ids) ->
        val list = stored.arrOf(network) ?: JsonArray().also { stored.add(network, it) }
        (if (ids.isJsonArray) ids.asJsonArray else JsonArray()).forEach { id ->
            val present = list.any { it.asString == id.asString }
            if (add && !present) list.add(id.asString)
            if (!add && present) list.remove(list.first { it.asString == id.asString })
        }
    }
    touch(contact, c)
    return done()
}
