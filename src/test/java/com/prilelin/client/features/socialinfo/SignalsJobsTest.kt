/*
 * Creates a person contact whose birthday falls on today's UTC month and day through the server
 * API, then opens the social info screen for that contact in a bare themed activity. The test then
 * selects the screen's second tab and gathers the text of every TextView under the content view,
 * expecting the birthday signal line among them. The contact must exist before the screen is
 * committed so that the first load sees it, and the looper is idled after the commit and again
 * after the tab switch.
 */
package com.prilelin.client.features.socialinfo

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import com.prilelin.client.JobsTestSetup
import com.prilelin.client.common.R
import com.prilelin.client.navigation.NimbleScreen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * The social signals job on its screen (the Social info screen's Signals tab, SignalsFilterFragment and
 * its SignalsPageFragment pages, through signalsPageModule and the app's SignalsPageFeature) against
 * the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class SignalsJobsTest : JobsTestSetup() {

    /**
     * Flattens a view tree depth-first with each parent before its children; a ViewGroup holding
     * two TextViews yields [group, first, second], nested groups are walked by the recursion, and
     * a plain view yields a one-element list.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    @Test
    fun `a contact's birthday today shows as a signal row`() {
        // Keeps today's month and day in UTC and only changes the year, so the stored birthday
        // always lands on today's date whatever year the test runs in.
        val birthday = LocalDate.now(ZoneOffset.UTC).withYear(1990)
        val created = JsonParser.parseString(call("POST", "api/v1/contact",
            """{"record_type":"person","fields":{"first name":[{"value":"Bob","modifier":""}],"last name":[{"value":"Stone","modifier":""}],"birthday":[{"value":"$birthday","modifier":""}]}}"""
        )).asJsonObject
        // The create response is read either as an object whose "resources" array holds the
        // contact first, or as the contact itself; the "id" string is taken from whichever
        // applies.
        val bobId = (created.get("resources")?.asJsonArray?.get(0)?.asJsonObject ?: created).get("id").asString

        // The theme is set on the activity before setup() so that the screen's Material views can
        // inflate with it.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(R.style.AppThemeBase) }.setup().get()
        activity.supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, NimbleScreen.SocialInfoScreen(bobId).getFragment()).commitNow()
        idle()
        // Index 1 is the second tab; the !! throws if the tab layout has fewer than two tabs.
        activity.findViewById<TabLayout>(R.id.tablayout_socialinfo).getTabAt(1)!!.select()
        idle()

        val texts = views(activity.findViewById(android.R.id.content)).filterIsInstance<TextView>().map { it.text.toString() }
        // The message lists every collected text, so a failure shows what the screen did show.
        assertTrue(texts.toString(), "Bob Stone has a birthday today" in texts)
    }
}
