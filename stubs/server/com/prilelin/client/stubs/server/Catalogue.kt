// Stands in for the app's server: the contact field catalogue a new company starts with (the tabs
// of contact fields, the fields' metadata and the list columns), and the other company defaults
// (activity types, a group of users) a sign-up sets up.
package com.prilelin.client.stubs.server

import com.google.gson.JsonObject

/** One contact field: its name as the app keys it, its kind and the modifiers it may carry. */
internal class FieldDef(
    val name: String,
    val kind: String,
    val multiples: Boolean = false,
    val modifiers: List<String> = emptyList(),
    val types: List<String> = listOf("person", "company"),
    val choices: List<String> = emptyList(),
) {
    val id: String = "field_" + name.replace(Regex("[^a-zA-Z0-9]+"), "_")

    /** The field as a tab lists it; a field kept per modifier (in a group) has an id of its own for each. */
    fun member(modifier: String? = null): JsonObject = obj(
        "type" to "field",
        "name" to name,
        "field_id" to if (modifier == null) id else id + "_" + modifier.replace(' ', '_'),
        "multiples" to multiples,
        "modifier" to (modifier ?: modifiers.firstOrNull() ?: ""),
        "value" to null,
        "read_only" to false,
        "field_type" to obj(
            "field_kind" to kind,
            "values" to choices.takeIf { it.isNotEmpty() }?.let { values ->
                obj("values" to values.map { obj("id" to it.lowercase().replace(' ', '_'), "value" to it) }, "ordering_type" to "custom")
            },
            "validation_rule" to null,
        ),
        "presentation" to if (kind == "number") obj("fraction_digits" to 0, "number_type" to "integer") else null,
    )
}

internal object Catalogue {
    private val phoneModifiers = listOf("work", "mobile", "home", "main", "work fax", "home fax", "other")
    private val emailModifiers = listOf("work", "personal", "other")
    private val addressModifiers = listOf("work", "home", "other")
    private val urlModifiers = listOf("work", "personal", "blog", "other")

    val contactInfo = listOf(
        FieldDef("first name", "string", types = listOf("person")),
        FieldDef("last name", "string", types = listOf("person")),
        FieldDef("middle name", "string", types = listOf("person")),
        FieldDef("title", "string", types = listOf("person")),
        FieldDef("contact employment", "employment", multiples = true, types = listOf("person")),
        FieldDef("company name", "string", types = listOf("company")),
        FieldDef("parent company", "string", types = listOf("company")),
        FieldDef("email", "string", multiples = true, modifiers = emailModifiers),
        FieldDef("phone", "string", multiples = true, modifiers = phoneModifiers),
        FieldDef("address", "address", multiples = true, modifiers = addressModifiers),
        FieldDef("URL", "string", multiples = true, modifiers = urlModifiers),
        FieldDef("description", "long_string", multiples = true, modifiers = listOf("other")),
        FieldDef("birthday", "datetime", types = listOf("person")),
        FieldDef("domain", "string", types = listOf("company")),
        FieldDef("annual revenue", "number", types = listOf("company")),
        FieldDef("# of employees", "number", types = listOf("company")),
    )

    val social = listOf("linkedin", "twitter", "facebook", "instagram", "youtube", "skype id")
        .map { FieldDef(it, "string") }

    val leadDetails = listOf(
        FieldDef("lead source", "choice", choices = listOf("Advertising", "Referral", "Web", "Event", "Other")),
        FieldDef("lead status", "choice", choices = listOf("Not Qualified", "Qualified", "Contacted", "Closed")),
        FieldDef("lead type", "choice", choices = listOf("Hot", "Warm", "Cold")),
        FieldDef("rating", "choice", choices = listOf("0", "1", "2", "3", "4", "5")),
    )

    val all: List<FieldDef> get() = contactInfo + social + leadDetails

    fun def(name: String): FieldDef? = all.firstOrNull { it.name.equals(name, ignoreCase = true) }

    private val personalInfo = listOf("first name", "last name", "middle name", "title", "birthday")
    private val companyInfo = listOf("company name", "parent company", "domain", "annual revenue", "# of employees")
    /** The fields a contact holds per modifier, each in its group with one field per modifier. */
    private val groups = mapOf("email" to "Email", "phone" to "Phone", "address" to "Address", "URL" to "URL", "description" to "Description")

    /**
     * The tabs as the app lays them out: a person's personal info or a company's info, then the
     * contact info (a person's employment and the grouped fields, one tab a record type), social
     * profiles and lead details.
     */
    fun tabs(): List<JsonObject> = listOf(
        tab("personal_info", "Personal Info", true, contactInfo.filter { it.name in personalInfo }.map { it.member() }, listOf("person")),
        tab("company_info", "Company Info", true, contactInfo.filter { it.name in companyInfo }.map { it.member() }, listOf("company")),
        *listOf("person", "company").map { type ->
            tab("contact_info", "Contact Info", true, contactInfo.filter { it.name !in personalInfo && it.name !in companyInfo && type in it.types }.map { def ->
                groups[def.name]?.let { group(it, def.modifiers.map { modifier -> def.member(modifier) }) } ?: def.member()
            }, listOf(type))
        }.toTypedArray(),
        tab("social", "Social", true, listOf(group("Social", social.map { it.member() }))),
        tab("lead_details", "Lead Details", false, leadDetails.map { it.member() }),
    )

    private fun group(name: String, fields: List<JsonObject>) = obj("type" to "group", "name" to name,
        "group_id" to "group_" + name.lowercase(), "logo_id" to null, "fields" to fields)

    private fun tab(id: String, name: String, standard: Boolean, members: List<JsonObject>, types: List<String> = listOf("person", "company")) = obj(
        "tab_id" to id, "tab_name" to name, "contact_types" to types,
        "is_standard" to standard, "members" to members,
    )

    fun metadata(): JsonObject = obj(*all.map { def ->
        def.name to (def.modifiers.ifEmpty { listOf("") }).map { modifier ->
            obj(
                "group" to if (def in leadDetails) "Lead Details" else "Contact Info",
                "id" to def.id + if (modifier.isEmpty()) "" else "_" + modifier.replace(' ', '_'),
                "label" to def.name,
                "modifier" to modifier,
                "name" to def.name,
                "multiples" to def.multiples,
                "presentation" to obj("values" to def.choices.map { obj("id" to it.lowercase().replace(' ', '_'), "value" to it) }),
                "read_only" to false,
            )
        }
    }.toTypedArray())

    fun columns(): List<JsonObject> {
        fun column(def: FieldDef) = obj(
            "id" to def.id, "human_readable_name" to def.name.replaceFirstChar { it.uppercase() },
            "is_standard" to (def !in leadDetails), "read_only" to false, "sortable" to true,
            "sort_field" to def.name, "json_path" to "fields.${def.name}", "value_json_path" to "value",
            "available_in_contact_types" to def.types, "presentation" to obj("type" to def.kind),
        )
        return contactInfo.map { column(it) } + listOf(obj(
            "group_id" to "lead_details", "human_readable_name" to "Lead Details",
            "columns" to leadDetails.map { column(it) },
        ))
    }

    /** The activity types every company has, plus two custom ones it may rename or archive. */
    fun activityTypes(): List<JsonObject> = listOf(
        activityType("task", "Task", "task", false),
        activityType("event", "Event", "event", false),
        activityType("call", "Call", "call", false),
        activityType("contact_note", "Note", "note", false),
    )

    fun activityType(id: String, name: String, logo: String, custom: Boolean) = obj(
        "type_id" to id, "type_name" to name, "logo_id" to logo, "is_custom" to custom,
        "can_update_lc" to custom, "can_update_definition" to custom, "archived" to false,
    )
}

/** What a new company starts with: its built-in activity types, two custom ones, one group. */
internal fun Store.seedCompany(company: String, ownerId: String) {
    Catalogue.activityTypes().forEach { type ->
        activityTypes.put("$company:${type.str("type_id")}", type.apply { addProperty("_company", company) })
    }
    listOf("Meeting" to "meeting", "Follow-up" to "follow_up").forEach { (name, logo) ->
        val id = newId()
        activityTypes.put(id, Catalogue.activityType(id, name, logo, true).apply { addProperty("_company", company) })
    }
    val groupId = newId()
    groups.put(groupId, obj(
        "group_id" to groupId, "name" to "Everyone", "description" to "All users of the company", "icon" to null,
        "readWrite" to false, "read_only" to false, "_members" to listOf(ownerId), "_company" to company,
    ))
    seedPipelines(company, ownerId)
    seedWebform(company, ownerId)
}
