// Stands in for the app's server (the back end behind NimbleWebApi): small JSON helpers that the
// stand-in server's routes use to read requests and build answers with Gson.
package com.prilelin.client.stubs.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

/** Turns plain Kotlin values (strings, numbers, lists, maps, JSON) into a JsonElement. */
internal fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull.INSTANCE
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject().also { o -> value.forEach { (k, v) -> o.add(k.toString(), toJson(v)) } }
    is Iterable<*> -> JsonArray().also { a -> value.forEach { a.add(toJson(it)) } }
    is Array<*> -> JsonArray().also { a -> value.forEach { a.add(toJson(it)) } }
    else -> gson.toJsonTree(value)
}

internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject().also { o -> pairs.forEach { (k, v) -> o.add(k, toJson(v)) } }

internal fun arr(items: Iterable<Any?>): JsonArray = JsonArray().also { a -> items.forEach { a.add(toJson(it)) } }

internal fun parseJson(text: String): JsonElement? =
    if (text.isBlank()) null else try { JsonParser.parseString(text) } catch (e: Exception) { null }

internal fun JsonObject.str(key: String): String? =
    get(key)?.takeIf { it.isJsonPrimitive }?.asString

internal fun JsonObject.bool(key: String): Boolean? =
    get(key)?.takeIf { it.isJsonPrimitive }?.let { p ->
        val prim = p.asJsonPrimitive
        if (prim.isBoolean) prim.asBoolean else prim.asString.let { it == "true" || it == "1" }
    }

internal fun JsonObject.long(key: String): Long? =
    get(key)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asLong }.getOrNull() }

internal fun JsonObject.objOf(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject

internal fun JsonObject.arrOf(key: String): JsonArray? = get(key)?.takeIf { it.isJsonArray }?.asJsonArray

internal fun JsonObject.strings(key: String): List<String> =
    arrOf(key)?.mapNotNull { e -> e.takeIf { it.isJsonPrimitive }?.asString } ?: emptyList()

/** A deep copy without the server's own bookkeeping keys (those starting with '_'). */
internal fun JsonElement.public(): JsonElement = when {
    isJsonObject -> JsonObject().also { o ->
        asJsonObject.entrySet().filter { !it.key.startsWith("_") }.forEach { (k, v) -> o.add(k, v.public()) }
    }
    isJsonArray -> JsonArray().also { a -> asJsonArray.forEach { a.add(it.public()) } }
    else -> this
}

internal fun JsonObject.publicObj(): JsonObject = public().asJsonObject

/** Copies every key of [from] onto this object (a shallow merge). */
internal fun JsonObject.merge(from: JsonObject, skip: Set<String> = emptySet()): JsonObject {
    from.entrySet().filter { it.key !in skip }.forEach { (k, v) -> add(k, v.deepCopy()) }
    return this
}

private fun isoFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
}

/** The app reads timestamps as yyyy-MM-dd'T'HH:mm:ss in UTC. */
internal fun isoNow(): String = isoFormat().format(Date())

internal fun iso(millis: Long): String = isoFormat().format(Date(millis))

/** Reads yyyy-MM-dd or yyyy-MM-dd'T'HH:mm:ss (with or without an offset); null when it isn't one. */
internal fun parseIso(text: String?): Long? {
    if (text.isNullOrEmpty()) return null
    val plain = text.substringBefore("+").removeSuffix("Z")
    return runCatching { isoFormat().parse(plain)?.time }.getOrNull()
        ?: runCatching {
            SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(plain)?.time
        }.getOrNull()
}
