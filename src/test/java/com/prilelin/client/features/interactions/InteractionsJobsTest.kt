/*
 * Checks a contact's interactions in two ways: on one tab of InteractionsFragment hosted in a bare
 * activity, and through the whole app started by AppRun. Each test first creates its records on
 * the server with call(). The tab test lays each page out by hand and reads every TextView with
 * texts(). The profile tests open Bob with openBob(), which pauses the choreographer, so from then
 * on time moves only through frames(). await() and timelineRow() are polled inside frames(), and
 * timelineRow() scrolls the profile list one position at a time so that each row is bound before
 * its title is searched.
 */
package com.prilelin.client.features.interactions

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonParser
import com.prilelin.client.AppRun
import com.prilelin.client.AppRun.awaitScreen
import com.prilelin.client.AppRun.click
import com.prilelin.client.AppRun.row
import com.prilelin.client.AppRun.screen
import com.prilelin.client.AppRun.settle
import com.prilelin.client.JobsTestSetup
import com.prilelin.client.common.R
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.domain.entities.NimbleNavigationItem
import com.prilelin.client.features.addeditnote.AddEditNoteFragment
import com.prilelin.client.features.agenda.AgendaFragment
import com.prilelin.client.features.contact.ContactFragment
import com.prilelin.client.features.messagedetails.MessageDetailsFragment
import com.prilelin.client.features.notedetails.NoteDetailsFragment
import com.prilelin.client.features.threaddetails.ThreadDetailsFragment
import com.prilelin.client.features.onboarding.OnboardingFragment
import com.prilelin.client.main.MainActivity
import com.prilelin.client.navigation.MainCoordinator
import com.prilelin.client.domain.datetime.getIsoDateTime
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.features.interactions.page.InteractionsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import org.koin.dsl.module

/**
 * A contact's interactions: a tab of the interactions screen (InteractionsFragment, its Koin module,
 * bindings, view and InteractionsFeature) against the stand-in server in-process, and the past
 * interactions on the contact's profile (a note, a thread, a message), run from the launcher.
 */
@RunWith(RobolectricTestRunner::class)
class InteractionsJobsTest : JobsTestSetup() {

    /** The app started from the launcher navigates through its own coordinator. */
    override fun testModules() = listOf(module { single<Coordinator> { MainCoordinator(get()) } })

    /**
     * Collects text depth-first in child order, so a group holding a TextView "A" and a nested
     * group with "B" gives ["A", "B"]; views that are neither TextView nor ViewGroup add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Bob Stone, bob@example.com, made on the server; returns his id. */
    private fun newBob(): String {
        // The body is split over two raw strings joined with +, and together they form one JSON
        // object with first name, last name and a work e-mail.
        val created = JsonParser.parseString(call("POST", "api/v1/contact", """{"record_type":"person","fields":{"first name":[{"value":"Bob","modifier":""}],""" +
            """"last name":[{"value":"Stone","modifier":""}],"email":[{"value":"bob@example.com","modifier":"work"}]}}""")).asJsonObject
        // The id comes from resources[0] when the reply wraps the contact in a resources array,
        // otherwise from the top-level object; if neither has an "id", Gson's get returns null and
        // asString throws.
        return (created.get("resources")?.asJsonArray?.get(0)?.asJsonObject ?: created).get("id").asString
    }

    @Test
    fun `a task due yesterday for a contact shows as overdue on the contact's tasks tab, not on its calls tab`() {
        val bobId = newBob()
        // 24 * 3600_000L is 86,400,000 ms, one day back; the L literal keeps the product a Long.
        val yesterday = getIsoDateTime(System.currentTimeMillis() - 24 * 3600_000L)
        // The task is tied to Bob only through related_contacts, so it can only reach the page
        // through Bob's id.
        call("POST", "api/v1/tasks", """{"subject":"Send the offer","due_date":"$yesterday","related_contacts":["$bobId"]}""")

        // The theme is set before setup() because the AppCompat views the pages inflate need an
        // AppCompat theme when onCreate runs.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(R.style.AppThemeBase) }.setup().get()
        fun open(type: ActivityType): View {
            // Each call builds a new page of the given type, and replace removes the previous one,
            // so texts() only sees one tab at a time.
            val page = InteractionsFragment.newInstance(ContactEntity(id = bobId), null, type, "event_id:to_interactions_$type", null)
            activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, page).commitNow()
            idle()
            // The paused looper runs no layout pass by itself: lay the page out on a phone's screen.
            val root = page.requireView()
            // Both dimensions use EXACTLY, so the page is forced to 1080 × 1920 px whatever its
            // own layout asks for.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            return root
        }

        // The tasks tab is opened first and the calls tab second, each against the same seeded
        // task.
        val tasks = texts(open(ActivityType.Task))
        assertTrue(tasks.toString(), "Send the offer" in tasks)
        // The overdue label is read from the app's resources, so the check follows the string's
        // translation rather than a fixed text.
        assertTrue(tasks.toString(), activity.getString(R.string.overdue_interactions) in tasks)
        // The same task must be absent from the calls tab, which shows the tab's type filters what
        // the page lists.
        assertFalse("Send the offer" in texts(open(ActivityType.Call)))
    }

    /** Runs the main looper frame by frame (16 ms of clock each) for [ms], or until [done] holds (failing if it never does). */
    private fun frames(ms: Long, done: (() -> Boolean)? = null) {
        // With no condition the fallback { false } never holds, so the looper simply runs for the
        // full ms; only a condition that never holds throws.
        if (!AppRun.frames(ms, done ?: { false }) && done != null) throw AssertionError("timed out")
    }

    private inline fun <reified T : Fragment> ActivityController<MainActivity>.await(): T {
        // reified T lets the is T check run on the live screen; the wait also requires isResumed,
        // so a fragment still being added does not count.
        frames(10_000) { get().screen().let { it is T && it.isResumed } }
        // The cast is reached only after frames() saw a resumed T, so it fails only if the screen
        // changed in between.
        return get().screen() as T
    }

    /** The title ([titleId]) that reads [title] at or under this view. */
    private fun View.title(titleId: Int, title: String): TextView? = when {
        // A match needs all three: a TextView, the given id and the exact text, so a title with
        // the same words under another id is skipped.
        this is TextView && id == titleId && text.toString() == title -> this
        // The first match in child order wins, depth-first.
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).title(titleId, title) }
        else -> null
    }

    /** The profile's past interaction whose title ([titleId]) reads [title], the profile scrolled to it. */
    private fun ActivityController<MainActivity>.timelineRow(titleId: Int, title: String): View? {
        // Returns null when there is no screen, no view yet or no contact list, so callers polling
        // inside frames() simply try again.
        val list = get().screen()?.view?.findViewById<RecyclerView>(R.id.recyclerview_contact) ?: return null
        for (position in 0 until (list.adapter?.itemCount ?: 0)) {
            // The list is scrolled to each position in turn, and the 16 ms idle lets the
            // RecyclerView bind that row; a row never scrolled into view has no view holder.
            list.scrollToPosition(position)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // The title's parent is returned, which is the view that takes the click in the
            // callers.
            list.findViewHolderForAdapterPosition(position)?.itemView?.title(titleId, title)?.let { return it.parent as View }
        }
        // Null when no bound row has that title, for example while the profile is still loading.
        return null
    }

    /** The app from the launcher on Bob Stone's profile, opened from the contacts tab. */
    private fun openBob(): ActivityController<MainActivity> {
        // The app starts on the agenda, so the contacts tab has to be selected through the bottom
        // navigation's menu.
        val app = AppRun.launchToAgenda()
        app.get().findViewById<BottomNavigationView>(R.id.navigation).menu.performIdentifierAction(NimbleNavigationItem.Contacts.id, 0)
        app.awaitScreen("ContactsFragment")
        val contacts = app.get().screen()!!.requireView().findViewById<RecyclerView>(R.id.recyclerview_contacts)
        // Waits until the contacts list has laid out at least one row, because row() searches the
        // rows already shown.
        settle { contacts.childCount > 0 }
        val bob = contacts.row("Bob Stone")
        // The profile lays itself out on every frame: from here the looper runs frame by frame.
        ShadowChoreographer.setPaused(true)
        // The click happens after the choreographer is paused, so the profile only advances
        // through frames() from here on.
        bob.performClick()
        app.await<ContactFragment>()
        return app
    }

    @Test
    fun `a note with bold text shows as text in its profile row, and its edit shows there after Back`() {
        val bobId = newBob()
        // Made as the app makes a note: its preview is the note as written.
        val note = "Asked for a quote on <b>two mainsails</b>"
        // The note and its preview are the same HTML, bold tags included.
        call("POST", "api/v1/contacts/notes", """{"note":"$note","note_preview":"$note","contact_ids":["$bobId"]}""")

        val app = openBob()
        val title = R.id.textview_itemcontactinteractionnote_name
        // The row title has no tags, so the row shows the note's text, not its markup.
        frames(10_000) { app.timelineRow(title, "Asked for a quote on two mainsails") != null }

        app.timelineRow(title, "Asked for a quote on two mainsails")!!.performClick()
        val details = app.await<NoteDetailsFragment>()
        // The toolbar's menu is filled after the screen resumes, so its items are awaited before
        // the overflow is triggered.
        frames(2_000) { details.requireView().findViewById<Toolbar>(R.id.toolbar_notedetails).menu.size() > 0 }
        details.requireView().findViewById<Toolbar>(R.id.toolbar_notedetails).menu.performIdentifierAction(R.id.menuitem_more_options, 0)
        var options: RecyclerView? = null
        frames(2_000) {
            // The bottom list may sit in a child or a sibling fragment, so both fragment managers
            // are searched, and the wait ends only once the list has rows.
            options = details.childFragmentManager.fragments.plus(details.parentFragmentManager.fragments)
                .firstNotNullOfOrNull { it.view?.findViewById<RecyclerView>(R.id.recyclerview_bottomlist) }
            (options?.childCount ?: 0) > 0
        }
        (0 until options!!.childCount).map { options!!.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.textview_itemiconedtext_name)?.text == app.get().getString(R.string.edit) }.performClick()

        // After the edit option is tapped, the note's form must become the resumed screen.
        val form = app.await<AddEditNoteFragment>()
        frames(1_000)
        // The editor's page reports what is typed through the library's callback address.
        val editor = form.requireView().findViewById<WebView>(R.id.richeditor_addeditnote_description)
        val edited = "Asked for a quote on <b>three mainsails</b>"
        // Uri.encode escapes the tags and spaces, so the whole edited HTML travels inside one
        // callback URL.
        shadowOf(editor).webViewClient.shouldOverrideUrlLoading(editor, "re-callback://" + Uri.encode(edited))
        frames(1_000)
        // Saving returns to the note's details, and the 1 s of frames gives the save time to reach
        // the server.
        form.requireView().findViewById<Toolbar>(R.id.toolbar_addeditnote).menu.performIdentifierAction(R.id.menuitem_save, 0)
        app.await<NoteDetailsFragment>()
        frames(1_000)

        // Back from the details must land on the profile again, whose row then has to show the
        // edited text.
        app.get().onBackPressedDispatcher.onBackPressed()
        app.await<ContactFragment>()
        frames(10_000) { app.timelineRow(title, "Asked for a quote on three mainsails") != null }
    }

    @Test
    fun `on the profile a thread of two messages opens the thread with both, a single message opens the message`() {
        // Only the contact is needed here; the messages find Bob by his e-mail address.
        newBob()
        // Sent as the app sends mail; the reply joins its subject's thread.
        fun send(subject: String, body: String) =
            call("POST", "api/v1/messages", """{"message":{"recipients":[{"identifier":"bob@example.com"}],"subject":"$subject","body":"$body"}}""")
        // The first two messages share the subject thread "Mainsails", and the third is a separate
        // single message.
        send("Mainsails", "Can you quote two mainsails?")
        send("Re: Mainsails", "Two mainsails come to 1200.")
        send("Invoice", "The invoice for the mainsails.")

        val app = openBob()
        val title = R.id.textview_itemcontactinteractionmessage_name
        // The thread's row carries the first message's subject, "Mainsails".
        frames(10_000) { app.timelineRow(title, "Mainsails") != null }
        app.timelineRow(title, "Mainsails")!!.performClick()
        val thread = app.await<ThreadDetailsFragment>().requireView()
        val messages = thread.findViewById<RecyclerView>(R.id.recyclerview_threaddetails_messages)
        // Waits until the thread lists more than one row, since the test checks both messages.
        frames(3_000) { (messages.adapter?.itemCount ?: 0) > 1 }
        // Each row of the thread, scrolled into view.
        val shown = (0 until messages.adapter!!.itemCount).flatMap { position ->
            messages.scrollToPosition(position)
            // After each scroll, 100 ms of frames lets that row bind before its texts are read.
            frames(100)
            messages.findViewHolderForAdapterPosition(position)?.itemView?.let { texts(it) }.orEmpty()
        }
        assertEquals("Mainsails", thread.findViewById<TextView>(R.id.textview_threaddetails_subject).text.toString())
        // containsAll ignores order and extra texts such as names or dates.
        assertTrue(shown.toString(), shown.containsAll(listOf("Can you quote two mainsails?", "Two mainsails come to 1200.")))

        // Back returns to the profile, whose single-message row must open the message screen
        // instead.
        app.get().onBackPressedDispatcher.onBackPressed()
        app.await<ContactFragment>()
        frames(10_000) { app.timelineRow(title, "Invoice") != null }
        app.timelineRow(title, "Invoice")!!.performClick()
        val message = app.await<MessageDetailsFragment>().requireView()
        // The message screen fills its subject after loading, so the wait ends when it reads
        // "Invoice".
        frames(3_000) { message.findViewById<TextView>(R.id.textview_messagedetails_subject).text.toString() == "Invoice" }
    }
}
