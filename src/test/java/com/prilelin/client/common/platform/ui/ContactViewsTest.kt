/*
 * Puts contact views in a plain Activity, each in an 800 × 1200 frame, and checks what they show:
 * avatar initials, e-mail rows with their type and tap, the span of each job, and option and
 * picker lists that shrink. shown sets the content and calls laidOut. laidOut idles the main
 * looper, measures and lays out at that size, then idles again, so work posted during layout has
 * run before rows are read.
 */
package com.prilelin.client.common.platform.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.IconedTextAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.OptionsMenuItem
import com.prilelin.client.common.platform.recyclerview.adapters.SimpleTextAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.SimpleTextItem
import com.prilelin.client.domain.entities.ContactCompanyEntity
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ContactViewsTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun <V : View> shown(view: V): V {
        activity.setContentView(FrameLayout(activity).apply { addView(view, FrameLayout.LayoutParams(800, 1200)) })
        return laidOut(view)
    }

    /**
     * The first idle runs pending work such as new adapter data, and the second runs what the
     * layout pass posts.
     */
    private fun <V : View> laidOut(view: V): V {
        shadowOf(Looper.getMainLooper()).idle()
        view.measure(
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY)
        )
        view.layout(0, 0, 800, 1200)
        shadowOf(Looper.getMainLooper()).idle()
        return view
    }

    @Test
    fun `a contact without a photo shows the initials of its name`() {
        val avatar = shown(AvatarView(activity))
        // From a three-word name, only the first two initials are kept: "Ann Lee Smith" gives
        // "AL".
        avatar.setAvatar(null, "Ann Lee Smith", textSize = 13, cornerRadius = 6)

        assertEquals("AL", AvatarView.getInitials("Ann Lee Smith"))
        assertNotNull(avatar.drawable)
        assertEquals(View.VISIBLE, avatar.visibility)

        // An empty name with visibilityIfEmpty = GONE hides the view.
        avatar.setAvatar(null, "", visibilityIfEmpty = View.GONE)
        assertEquals(View.GONE, avatar.visibility)
    }

    @Test
    fun `the e-mails of a contact are listed with their types and a tap reports the address`() {
        val clicked = mutableListOf<String>()
        val view = shown(ContactEmailsView(activity))
        view.setEmails(
            listOf(ContactEmailsView.EmailItem("work", "ann@example.org"), ContactEmailsView.EmailItem("home", "ann@home.example")),
            { clicked += it }
        )
        // Laid out again because the rows for the new e-mails appear only on the next pass.
        laidOut(view)

        val list = view.findViewById<RecyclerView>(R.id.recyclerview_container)
        assertEquals(2, list.childCount)
        val first = list.getChildAt(0)
        assertEquals("ann@example.org", first.findViewById<TextView>(R.id.textview_itemcontactemail_email).text.toString())
        // The type "work" is shown with a capital: "Work".
        assertEquals("Work", first.findViewById<TextView>(R.id.textview_itemcontactemail_email_type).text.toString())
        // Tapping the second row reports only that row's address.
        list.getChildAt(1).performClick()
        assertEquals(listOf("ann@home.example"), clicked)
    }

    @Test
    fun `a past job lasts from its start to its end, a present job up to now`() {
        // 38 months back is 3 years 2 months. Calendar.MONTH counts from 0, hence +1 in the
        // "M/yyyy" start date.
        val started = Calendar.getInstance().apply { add(Calendar.MONTH, -38) }
        val view = shown(ContactCompaniesView(activity))
        view.setCompanies(
            listOf(
                ContactCompanyEntity(companyName = "Old", startDate = "1/2015", endDate = "3/2017"),
                ContactCompanyEntity(companyName = "Now", isPresent = true, startDate = "${started.get(Calendar.MONTH) + 1}/${started.get(Calendar.YEAR)}")
            ),
            {}
        )
        laidOut(view)

        val list = view.findViewById<RecyclerView>(R.id.recyclerview_container)
        fun description(row: Int) = list.getChildAt(row).findViewById<TextView>(R.id.textview_itemcontactcompany_description).text.toString()
        // The present job is shown in row 0 although it is given second. Only the end is checked,
        // since the start depends on the current month.
        assertTrue(description(0), description(0).endsWith("Present · 3 years 2 months"))
        // January 2015 to March 2017 prints as 2 years 2 months, with full month names and an em
        // dash between the dates.
        assertEquals("January, 2015 — March, 2017 · 2 years 2 months", description(1))
    }

    @Test
    fun `a shown menu or picker list redraws its rows when it is given a shorter list`() {
        // A local shown wraps an adapter in a RecyclerView with a LinearLayoutManager and hands it
        // to the outer shown.
        fun shown(adapter: RecyclerView.Adapter<*>) =
            shown(RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); this.adapter = adapter })
        fun rowTexts(list: RecyclerView, textId: Int) =
            (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(textId).text.toString() }

        // Each adapter shows three rows, then is given a one-item list; after another layout pass
        // exactly that one row must remain.
        val menu = IconedTextAdapter<OptionsMenuItem>()
        menu.acceptItems(listOf("Open", "Mute", "Delete").map { OptionsMenuItem(it, text = it) })
        val menuList = shown(menu)
        menu.acceptItems(listOf(OptionsMenuItem("Open", text = "Open")))
        assertEquals(listOf("Open"), rowTexts(laidOut(menuList), R.id.textview_itemiconedtext_name))

        val picker = SimpleTextAdapter<SimpleTextItem>()
        picker.acceptItems(listOf("New", "Won", "Lost").map(::SimpleTextItem))
        val pickerList = shown(picker)
        picker.acceptItems(listOf(SimpleTextItem("Won")))
        assertEquals(listOf("Won"), rowTexts(laidOut(pickerList), R.id.textview_itemsimpletext))
    }
}
