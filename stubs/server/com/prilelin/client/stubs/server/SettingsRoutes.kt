// Stands in for the app's server: each user's notification settings (push categories and
// channels, the daily agenda alert, the push device token, web form notifications), and the
// notifications list with read marks and muting.
package com.prilelin.client.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

// The channel and category ids the app reads and writes (InitPushConfigurationUseCase,
// NotificationsFeature).
private val channels = listOf("android" to "Push notifications", "email" to "E-mail")

private val categories = listOf(
    "marketing_notifications" to "Messages",
    "tw_notifications" to "E-mail opens and clicks",
    "tasks_notifications" to "Task reminders",
    "webforms_notifications" to "Web form responses",
    "webforms_granular_notifications" to "Responses of chosen web forms",
    "daily" to "Daily agenda",
)

/** The user's push configuration: every category starts with each channel turned on. */
private fun Store.pushConfiguration(userId: String): JsonObject {
    val settings = settingsOf(userId)
    return settings.objOf("push") ?: obj(
        "available_channels" to channels.map { (id, description) -> obj("id" to id, "description" to description) },
        "categories" to categories.map { (id, description) ->
            obj("id" to id, "description" to description, "channels" to channels.map { (channel, _) -> obj("status" to true, "channel_id" to channel) })
        },
    ).also { settings.add("push", it) }
}

internal fun Router.settingsRoutes(s: Store) {

    get("api/v1/notifications/configuration") { c -> ok(s.pushConfiguration(c.userId)) }

    put("api/v1/notifications/configuration") { c ->
        val config = s.pushConfiguration(c.userId)
        val current = config.arrOf("categories")!!
        c.json.arrOf("categories")?.forEach { e ->
            val changed = e.asJsonObject
            val index = current.indexOfFirst { it.asJsonObject.str("id") == changed.str("id") }
            if (index >= 0) current.set(index, changed.deepCopy()) else current.add(changed.deepCopy())
        }
        ok(config)
    }

    get("api/v1/agenda/daily_alert") { c ->
        ok(s.settingsOf(c.userId).objOf("daily_alert") ?: obj("alert_at" to "08:00", "workdays" to listOf(0, 1, 2, 3, 4)))
    }

    put("api/v1/agenda/daily_alert") { c ->
        val alert = obj("alert_at" to (c.json.str("alert_at") ?: "08:00"), "workdays" to (c.json.arrOf("workdays") ?: JsonArray()))
        s.settingsOf(c.userId).add("daily_alert", alert)
        ok(alert)
    }

    post("api/v1/notifications/onesignal/token") { c ->
        s.settingsOf(c.userId).add("device", obj("device_token" to c.json.str("device_token"), "device" to (c.json.str("device") ?: "android")))
        done()
    }

    delete("api/v1/notifications/onesignal/token") { c ->
        s.settingsOf(c.userId).remove("device")
        done()
    }

    // Push reaches this user's Android device once the device has registered its token.
    get("api/v1/notifications/android/enabled") { c ->
        ok(obj("enabled" to (s.settingsOf(c.userId).objOf("device")?.str("device") == "android")))
    }

    get("api/v1/notifications/granular/webforms_granular_notifications/{webformId}") { c ->
        ok(s.settingsOf(c.userId).objOf("webforms")?.objOf(c.p("webformId")) ?: obj("channel_ids" to channels.map { it.first }))
    }

    put("api/v1/notifications/granular/webforms_granular_notifications/{webformId}") { c ->
        val settings = s.settingsOf(c.userId)
        val webforms = settings.objOf("webforms") ?: JsonObject().also { settings.add("webforms", it) }
        val value = obj("channel_ids" to c.json.strings("channel_ids"))
        webforms.add(c.p("webformId"), value)
        ok(value)
    }

    get("api/v1/notifications") { c ->
        val isRead = c.qBool("is_read")
        val found = s.notifications.of(c.company).filter { it.str("_user") == c.userId }
            .filter { isRead == null || (it.bool("is_read") ?: false) == isRead }
            .sortedByDescending { it.str("timestamp") }
            .take(c.qInt("limit", Int.MAX_VALUE))
        ok(obj("notifications" to found))
    }

    put("api/v1/notifications/mark_read") { c ->
        val field = c.q("field_to_search_by").orEmpty()
        val value = c.q("value").orEmpty()
        s.notifications.of(c.company).filter { it.str("_user") == c.userId }.filter { n ->
            n.str(field) == value || n.objOf("details")?.str(field) == value
        }.forEach { it.addProperty("is_read", true) }
        done()
    }

    post("api/v1/notifications/mute") { c ->
        val settings = s.settingsOf(c.userId)
        val muted = settings.arrOf("muted") ?: JsonArray().also { settings.add("muted", it) }
        muted.add(obj("criteria" to c.json.arrOf("criteria"), "period" to c.json.str("period"), "since" to isoNow()))
        done()
    }

    delete("api/v1/notifications/mute") { c ->
        // The criteria to unmute arrive as JSON in the `body` query parameter.
        val criteria = parseJson(c.q("body").orEmpty())
        val muted = s.settingsOf(c.userId).arrOf("muted")
        muted?.filter { it.asJsonObject.get("criteria") == criteria?.let { b -> if (b.isJsonObject) b.asJsonObject.get("criteria") else b } }
            ?.forEach { muted.remove(it) }
        done()
    }
}
