package com.prilelin.client.features.interactions

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonParser
import com.prilelin.client.JobsTestSetup
import com.prilelin.client.common.R
import com.prilelin.client.domain.datetime.getIsoDateTime
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.features.interactions.page.InteractionsFragment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * A contact's interactions: a tab of the interactions screen (InteractionsFragment, its Koin module,
 * bindings, view and InteractionsFeature) against the stand-in server in-process.
 */
@RunWith(RobolectricTestRunner::class)
class InteractionsJobsTest : JobsTestSetup() {

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun `a task due yesterday for a contact shows as overdue on the contact's tasks tab, not on its calls tab`() {
        val created = JsonParser.parseString(call("POST", "api/v1/contact",
            """{"record_type":"person","fields":{"first name":[{"value":"Bob","modifier":""}],"last name":[{"value":"Stone","modifier":""}]}}""")).asJsonObject
        val bobId = (created.get("resources")?.asJsonArray?.get(0)?.asJsonObject ?: created).get("id").asString
        val yesterday = getIsoDateTime(System.currentTimeMillis() - 24 * 3600_000L)
        call("POST", "api/v1/tasks", """{"subject":"Send the offer","due_date":"$yesterday","related_contacts":["$bobId"]}""")

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(R.style.AppThemeBase) }.setup().get()
        fun open(type: ActivityType): View {
            val page = InteractionsFragment.newInstance(ContactEntity(id = bobId), null, type, "event_id:to_interactions_$type", null)
            activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, page).commitNow()
            idle()
            // The paused looper runs no layout pass by itself: lay the page out on a phone's screen.
            val root = page.requireView()
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            return root
        }

        val tasks = texts(open(ActivityType.Task))
        assertTrue(tasks.toString(), "Send the offer" in tasks)
        assertTrue(tasks.toString(), activity.getString(R.string.overdue_interactions) in tasks)
        assertFalse("Send the offer" in texts(open(ActivityType.Call)))
    }
}
