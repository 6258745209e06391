package com.prilelin.client.features.emailtracking

import com.google.gson.JsonParser
import com.prilelin.client.JobsTestSetup
import com.prilelin.client.domain.entities.TrackingFilterType
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner

/**
 * The tracking feed's filter: single messages, group messages and only muted ones reach the server
 * with the feed's load, and the feed shows the opens of the messages they select.
 */
@RunWith(RobolectricTestRunner::class)
class EmailTrackingFilterTest : JobsTestSetup() {

    /** Sends a tracked message to Bob and [others], lets it be opened, and returns its tracked id. */
    private fun sendAndOpen(bobId: String, vararg others: String): String {
        val to = (listOf("bob@example.com") + others).joinToString { """{"identifier":"$it"}""" }
        call("POST", "api/v1/messages", """{"message":{"recipients":[$to],"subject":"Hi","body":"Hi","tracking_enabled":true}}""")
        // The sent message is Bob's last contact.
        val messageId = Regex("\"object_id\":\"([^\"]+)\"").find(call("GET", "api/v1/contact/$bobId"))!!.groupValues[1]
        val trackedId = JsonParser.parseString(call("GET", "api/v1/messages/$messageId")).asJsonObject.get("tracked_id").asString
        http.newCall(Request.Builder().url(base + "t/$trackedId").build()).execute().close()
        return trackedId
    }

    @Test
    fun `single and group messages and only muted ones select the opens the feed shows`() {
        val bob = JsonParser.parseString(call("POST", "api/v1/contact",
            """{"record_type":"person","fields":{"first name":[{"value":"Bob","modifier":""}],"email":[{"value":"bob@example.com","modifier":"work"}]}}"""))
            .asJsonObject.let { (it.get("resources")?.asJsonArray?.get(0)?.asJsonObject ?: it).get("id").asString }
        val single = sendAndOpen(bob)
        val group = sendAndOpen(bob, "eve@example.com")
        val feed = koin.get<EmailTrackingFeature> { parametersOf(null) }
        fun shown(): Set<String?> {
            idle()
            return feed.state.notifications.map { it.trackedId }.toSet()
        }
        assertEquals(setOf(single, group), shown())

        // Each row sends the selection it shows; the feature flips it.
        feed.accept(EmailTrackingFeature.Wish.ChangeFilter(TrackingFilterType.Group, true))
        assertEquals(setOf(single), shown())

        call("POST", "api/v1/notifications/mute", """{"criteria":[[{"criteria_type":"tracked_id","value":"$group"}]],"period":"forever"}""")
        feed.accept(EmailTrackingFeature.Wish.ChangeFilter(TrackingFilterType.Mute, false))
        assertEquals(emptySet<String>(), shown())
        feed.accept(EmailTrackingFeature.Wish.ChangeFilter(TrackingFilterType.Group, false))
        assertEquals(setOf(group), shown())
    }
}
