// Stands in for the app's server: the in-memory store behind the stand-in server. Every record is
// kept as the JSON object the app reads, plus bookkeeping keys that start with '_' (the company it
// belongs to, a password) which never leave the server.
package com.prilelin.client.stubs.server

import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

internal class Table {
    val rows = LinkedHashMap<String, JsonObject>()

    operator fun get(id: String): JsonObject? = rows[id]
    fun put(id: String, row: JsonObject): JsonObject { rows[id] = row; return row }
    fun remove(id: String): JsonObject? = rows.remove(id)
    fun of(company: String): List<JsonObject> = rows.values.filter { it.str("_company") == company }
    fun inCompany(id: String, company: String): JsonObject? = rows[id]?.takeIf { it.str("_company") == company }
}

internal class Store {
    private val counter = AtomicLong()
    private val idPrefix = "%08x".format(System.currentTimeMillis() / 1000)

    /** Ids shaped like the 24-hex-digit ids the app gets from its back end. */
    fun newId(): String = idPrefix + "%016x".format(counter.incrementAndGet())

    fun newToken(): String = UUID.randomUUID().toString().replace("-", "")

    val users = Table()
    val companies = Table()
    /** Session token to user id. */
    val sessions = HashMap<String, String>()
    val passwordResets = mutableListOf<JsonObject>()

    val contacts = Table()
    val trash = Table()
    val savedSearches = Table()
    /** Profiles on the social networks that the social data service knows. */
    val knownProfiles = Table()
    val groups = Table()
    val uploads = Table()

    val activityTypes = Table()
    /** Tasks, events, calls, notes and custom activities, each in its own shape with `_kind`. */
    val activities = Table()

    val pipelines = Table()
    val deals = Table()
    val dealNotes = Table()
    val newPipelines = Table()
    val newDeals = Table()
    val workflows = Table()

    val messages = Table()
    val templates = Table()
    val notifications = Table()
    val webforms = Table()
    val webformResponses = Table()

    /** Per user: push configuration, daily alert, one-signal token, web form notification settings. */
    val settings = HashMap<String, JsonObject>()

    fun settingsOf(userId: String): JsonObject = settings.getOrPut(userId) { JsonObject() }
}
