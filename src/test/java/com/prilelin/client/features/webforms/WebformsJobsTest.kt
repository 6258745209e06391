/*
 * Runs the web forms job end to end from sign-up. Two visitor responses are posted to the
 * account's form through direct HTTP calls, then the app is navigated through More and Web forms
 * to the form's details. On the details screen the test checks that each count sits beside its
 * label and that the responses list opens with its heading. For each visitor it finds the response
 * row, opens it in the pager, and checks the visitor's text, the date shown in the list and the
 * position label. For the second visitor it also creates a contact and checks the server's contact
 * list.
 */
package com.prilelin.client.features.webforms

import com.prilelin.client.LauncherJobs
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.prilelin.client.AppRun
import com.prilelin.client.AppRun.awaitScreen
import com.prilelin.client.AppRun.click
import com.prilelin.client.AppRun.clickRow
import com.prilelin.client.AppRun.screen
import com.prilelin.client.AppRun.settle
import com.prilelin.client.AppRun.shown
import com.prilelin.client.AppRun.texts
import com.prilelin.client.AppRun.type
import com.prilelin.client.R
import com.prilelin.client.di.KEY_SERVER_URL
import com.prilelin.client.domain.entities.NimbleNavigationItem
import com.prilelin.client.domain.repositories.AuthRepository
import com.prilelin.client.features.morefeatures.MoreFeaturesFragment
import com.prilelin.client.features.webformdetails.WebformDetailsFragment
import com.prilelin.client.features.webformrespond.WebformRespondHostFragment
import com.prilelin.client.main.MainActivity
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * The web forms jobs, each run from the launcher against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class WebformsJobsTest : LauncherJobs() {
    /** Calls the stand-in server straight, as the user's other client or a visitor would. */
    private fun server(method: String, path: String, body: String? = null): String {
        // The URL is the server base from the KEY_SERVER_URL system property with the path
        // appended. A null body sends no body, as a GET needs. The Authorization header carries
        // the app's current access token from the global Koin context, so each call acts as the
        // signed-in user.
        val request = Request.Builder().url(System.getProperty(KEY_SERVER_URL) + path)
            .method(method, body?.toRequestBody("application/json".toMediaType()))
            .header("Authorization", "Nimble token=\"${GlobalContext.get().get<AuthRepository>().getAccessToken()}\"")
        // Runs synchronously and returns the raw response text; the !! throws if the response has
        // no body.
        return OkHttpClient().newCall(request.build()).execute().body!!.string()
    }

    /**
     * The RecyclerView with the given id inside the activity's current top screen; screen()!!
     * fails when no screen is shown.
     */
    private fun ActivityController<MainActivity>.list(id: Int): RecyclerView =
        get().screen()!!.requireView().findViewById(id)

    @Test
    fun `each of two responses opens on its own page with the list's date, and Create contact makes that visitor`() {
        val app = AppRun.signUp()
        // Takes the first "form_id" value from the raw JSON of the forms list; the !! fails if
        // there is none.
        val formId = Regex("\"form_id\":\"([^\"]+)\"").find(server("GET", "api/v1/webforms"))!!.groupValues[1]
        // Responses are posted under "forms/", outside the "api/v1" paths, the way a visitor's
        // submission would arrive.
        server("POST", "forms/$formId", """{"first name":"Cid","last name":"Moe","email":"cid@example.com"}""")
        server("POST", "forms/$formId", """{"first name":"Dora","last name":"Hill","email":"dora@example.com"}""")

        app.get().findViewById<BottomNavigationView>(R.id.navigation).menu.performIdentifierAction(NimbleNavigationItem.More.id, 0)
        app.awaitScreen<MoreFeaturesFragment>()
        // The list's rows are only clicked once it has children.
        settle { app.list(R.id.recyclerview_morefeatures_form).childCount > 0 }
        app.list(R.id.recyclerview_morefeatures_form).clickRow(app.get().getString(R.string.nav_bar_webforms))
        // This screen is awaited by its class name given as a string.
        app.awaitScreen("WebformsFragment")
        settle { app.list(R.id.recyclerview_webforms).childCount > 0 }
        app.list(R.id.recyclerview_webforms).getChildAt(0).performClick()
        app.awaitScreen<WebformDetailsFragment>()
        // Each count stands beside its label, and the first response row heads the responses.
        val details = app.get().screen()!!.requireView()
        // Each lookup also asserts that the view is shown, so every use below checks visibility as
        // well.
        fun text(id: Int) = details.findViewById<TextView>(id).also { assertTrue(it.isShown) }
        settle(shown = { app.shown() }) { text(R.id.textview_webformdetails_total_value).text.isNotEmpty() }
        for ((label, value) in listOf(R.id.textview_webformdetails_new_label to R.id.textview_webformdetails_new_value,
                R.id.textview_webformdetails_total_label to R.id.textview_webformdetails_total_value)) {
            // Equal tops with the label's right edge at or before the value's left edge means the
            // label sits just before its value on the same line.
            assertEquals(text(label).top, text(value).top)
            assertTrue(text(label).right <= text(value).left)
        }
        // Both the new and the total counts must read 2, one for each posted response.
        assertEquals(listOf(app.get().getString(R.string.new_label), "2", app.get().getString(R.string.total_label), "2"),
            listOf(R.id.textview_webformdetails_new_label, R.id.textview_webformdetails_new_value,
                R.id.textview_webformdetails_total_label, R.id.textview_webformdetails_total_value).map { text(it).text.toString() })
        val rows = app.list(R.id.recyclerview_webformdetails_responses)
        settle(shown = { app.shown() }) { rows.findViewHolderForAdapterPosition(0) != null }
        val heading = rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.textview_itemwebformresponse_responses_title)
        assertTrue(heading.isShown)
        assertEquals(app.get().getString(R.string.responses), heading.text.toString())

        for (visitor in listOf("Cid", "Dora")) {
            val responses = app.list(R.id.recyclerview_webformdetails_responses)
            settle(shown = { app.shown() }) { (responses.adapter?.itemCount ?: 0) >= 2 }
            // Scrolls to each position in turn so that its view holder gets bound, and picks the
            // first row whose texts contain the visitor's name; first() throws if no row matches.
            val position = (0 until responses.adapter!!.itemCount).first { position ->
                responses.scrollToPosition(position)
                settle()
                responses.findViewHolderForAdapterPosition(position)?.itemView?.texts()?.any { visitor in it } == true
            }
            val row = responses.findViewHolderForAdapterPosition(position)!!.itemView
            val listDate = row.findViewById<TextView>(R.id.textview_itemwebformresponse_date).text.toString()
            row.performClick()
            val host = app.awaitScreen<WebformRespondHostFragment>()
            val pager = host.requireView().findViewById<ViewPager2>(R.id.viewpager_webformrespondhost)
            // ViewPager2's fragment adapter tags each page "f" followed by its item id, and this
            // lookup uses the current position as that id.
            fun page(): View? = host.childFragmentManager.findFragmentByTag("f${pager.currentItem}")?.view
            settle(shown = { app.shown() }) { page()?.findViewById<TextView>(R.id.textview_responddetails_date)?.text?.isNotEmpty() == true }
            settle()
            assertTrue(page()!!.texts().toString(), visitor in page()!!.texts().toString())
            assertEquals(listDate, page()!!.findViewById<TextView>(R.id.textview_responddetails_date).text.toString())
            // The expected label is built from the template with the row's position plus one and a
            // total of 2.
            assertEquals(app.get().getString(R.string.swipe_responses_to_navigate_template, position + 1, 2),
                host.requireView().findViewById<TextView>(R.id.textview_webformrespondhost_selected_respond).text.toString())
            // Going back to the details screen after the first visitor lets the next pass of the
            // loop find the second visitor's row in the same list.
            if (visitor == "Cid") {
                app.get().onBackPressedDispatcher.onBackPressed()
                app.awaitScreen<WebformDetailsFragment>()
            } else {
                page()!!.click(R.id.button_responddetails_create_contact)
                settle(shown = { app.shown() }) { "Dora" in server("GET", "api/v1/contacts") }
                // The first visitor must stay out of the contacts, so only the response whose
                // button was pressed became a contact.
                assertTrue("Cid" !in server("GET", "api/v1/contacts"))
            }
        }
    }
}
