// Stands in for the app's server: reads the contact search queries the app sends
// ({"and":[...]}, {"or":[...]}, {"<field>":{"is"|"starts_with"|"contain":"<value>"}}) and the sort
// strings ("name:asc", "created:desc", ...), and applies them to the stored contacts.
package com.prilelin.client.stubs.server

import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal class ContactQuery(private val s: Store, private val userId: String) {

    fun parse(query: String?): JsonElement? = parseQuery(query)

    fun matches(contact: JsonObject, condition: JsonElement?): Boolean =
        matchQuery(condition) { key, op, arg -> test(contact, key, op, arg) }

    private fun test(contact: JsonObject, key: String, op: String, arg: String): Boolean {
        val values: List<String> = when (key) {
            "record type" -> return arg == "all" || contact.str("record_type") == arg
            "importance_user", "is_important" -> return (contact.bool("is_important") ?: false) == (arg == "true")
            "__any" -> listOf(contactName(contact)) + fieldValues(contact, null) + tagNames(contact)
            "tag" -> tagNames(contact)
            "owner_id" -> listOfNotNull(contact.str("owner_id"))
            "lead_stage_status" -> stages(contact).map { if (it.bool("is_final") == true) "finished" else "active" }
            "leads_pipeline" -> stages(contact).mapNotNull { it.str("pipeline_id") }
            "lead_stage" -> stages(contact).mapNotNull { it.str("_stage_id") }
            "current_company" -> employers(contact)
            "name" -> listOf(contactName(contact))
            else -> fieldValues(contact, key)
        }
        return testValues(values, op, arg)
    }

    private fun fieldValues(contact: JsonObject, name: String?): List<String> {
        val fields = contact.objOf("fields") ?: return emptyList()
        return fields.entrySet().filter { name == null || it.key.equals(name, ignoreCase = true) }
            .flatMap { (_, list) -> list.asJsonArray.mapNotNull { it.asJsonObject.str("value") } }
    }

    private fun employers(contact: JsonObject): List<String> =
        fieldValues(contact, "contact employment").mapNotNull { parseJson(it)?.takeIf { e -> e.isJsonObject }?.asJsonObject?.str("company_name") }

    private fun tagNames(contact: JsonObject): List<String> =
        contact.arrOf("tags")?.mapNotNull { it.asJsonObject.str("tag") } ?: emptyList()

    private fun stages(contact: JsonObject): List<JsonObject> =
        contact.objOf("stages_info")?.entrySet()?.map { it.value.asJsonObject } ?: emptyList()

    /** Orders by "<key>:<asc|desc>"; contacts without the key go last. */
    fun sort(contacts: List<JsonObject>, sort: String?): List<JsonObject> {
        if (sort.isNullOrBlank()) return contacts
        val key = sort.substringBeforeLast(":")
        val desc = sort.substringAfterLast(":", "asc") == "desc"
        val selector: (JsonObject) -> String? = when {
            key == "name" -> { c -> contactName(c).lowercase() }
            key == "created" -> { c -> c.str("created") }
            key == "updated" -> { c -> c.str("updated") }
            key == "recently viewed" -> { c -> c.objOf("_viewed")?.str(userId) }
            key.contains("last contacted") -> { c -> c.objOf("last_contacted")?.str("tstamp") ?: c.str("updated") }
            key == "stay in touch" -> { c -> c.objOf("_reminder")?.str("due") }
            key.startsWith("entered_current_lead_stage_pipeline_") -> { c ->
                c.objOf("stages_info")?.objOf(key.removePrefix("entered_current_lead_stage_pipeline_"))?.str("entered_date")
            }
            else -> { c -> fieldValues(c, key).firstOrNull()?.lowercase() }
        }
        val present = contacts.filter { selector(it) != null }
        val absent = contacts.filter { selector(it) == null }
        val sorted = present.sortedBy { selector(it) }
        return (if (desc) sorted.reversed() else sorted) + if (key == "recently viewed" || key == "stay in touch") emptyList() else absent
    }
}

/** A query that doesn't parse is read as no condition at all. */
internal fun parseQuery(query: String?): JsonElement? {
    if (query.isNullOrBlank()) return null
    return parseJson(query) ?: parseJson(query.replace(Regex(",\\s*]"), "]").replace(Regex("\\[\\s*,"), "["))
}

/** Walks {"and":[...]} and {"or":[...]} down to {"<key>":{"<op>":<arg>}} conditions. */
internal fun matchQuery(condition: JsonElement?, test: (key: String, op: String, arg: String) -> Boolean): Boolean {
    if (condition == null || !condition.isJsonObject) return true
    return condition.asJsonObject.entrySet().all { (key, value) ->
        when (key) {
            "and" -> value.asJsonArray.all { matchQuery(it, test) }
            "or" -> value.asJsonArray.let { list -> list.size() == 0 || list.any { matchQuery(it, test) } }
            else -> value.takeIf { it.isJsonObject }?.asJsonObject?.entrySet()?.all { (op, arg) ->
                test(key, op, if (arg.isJsonPrimitive) arg.asString else arg.toString())
            } ?: true
        }
    }
}

/** Tests stored values against one condition's operator. */
internal fun testValues(values: List<String>, op: String, arg: String): Boolean = when (op) {
    "is" -> values.any { it.equals(arg, ignoreCase = true) }
    "is not" -> values.none { it.equals(arg, ignoreCase = true) }
    "starts_with" -> values.any { v -> v.split(Regex("[\\s@.,]+")).any { it.startsWith(arg, ignoreCase = true) } || v.startsWith(arg, ignoreCase = true) }
    "contain", "contains" -> values.any { it.contains(arg, ignoreCase = true) }
    "is_empty", "is empty" -> values.isEmpty() == (arg != "false")
    "is not empty" -> values.isNotEmpty()
    else -> values.any { it.equals(arg, ignoreCase = true) }
}

/** The name the app shows: first and last name for a person, the company name for a company. */
internal fun contactName(contact: JsonObject): String {
    fun first(name: String) = contact.objOf("fields")?.arrOf(name)?.firstOrNull()?.asJsonObject?.str("value").orEmpty()
    return if (contact.str("record_type") == "company") first("company name")
    else listOf(first("first name"), first("last name")).filter { it.isNotEmpty() }.joinToString(" ")
}
