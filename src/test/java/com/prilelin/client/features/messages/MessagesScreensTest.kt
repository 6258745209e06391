/*
 * Drives several message and web form screen views inside a Robolectric activity, without their
 * features. Each test builds the view's root with createView, wires it with bindViews, pushes a
 * ViewModel through accept, lays the root out with show, and then reads or clicks widgets. Clicks
 * are checked through a TestObserver that is subscribed to the view's uiEvents before the root
 * exists, so every event from binding onward is recorded. Message entities are parsed from JSON
 * with Gson, so their fields are filled through the entity's JSON names rather than its
 * constructor.
 */
package com.prilelin.client.features.messages

import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.patrykandpatrick.vico.views.chart.ComposedChartView
import com.prilelin.client.common.R
import com.prilelin.client.domain.entities.MessageEntity
import com.prilelin.client.domain.entities.ParticipantEntity
import com.prilelin.client.domain.entities.WebformEntity
import com.prilelin.client.domain.entities.WebformReportEntity
import com.prilelin.client.features.emailtracking.EmailTrackingView
import com.prilelin.client.features.messagedetails.MessageDetailsView
import com.prilelin.client.features.threaddetails.ThreadDetailsView
import com.prilelin.client.features.webformdetails.WebformDetailsView
import io.reactivex.observers.TestObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The screens' views on their layouts: what they show for a view model and the events their rows
 * and menus send.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MessagesScreensTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own activity.
     * setTheme runs before setup() calls onCreate, so views inflated later resolve their theme
     * attributes from this style.
     */
    private val activity: AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java)
        .also { it.get().setTheme(R.style.AppThemeBase) }.setup().get()

    /**
     * Measures at exactly 1080×1920 px and lays the root out at that size so RecyclerViews bind
     * their visible rows. findViewHolderForAdapterPosition returns null for a row that has not
     * been laid out.
     */
    private fun show(root: View): View {
        activity.setContentView(root)
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        // Runs the tasks queued on the main looper, such as posted adapter updates, before the
        // caller reads any widget.
        shadowOf(Looper.getMainLooper()).idle()
        return root
    }

    /**
     * The id and subject are put into the JSON as they are, so they must not contain quotes or
     * backslashes. A starred message gets "is_starred" in flags, and an unstarred one gets an
     * empty flags array.
     */
    private fun message(id: String, subject: String, starred: Boolean) = Gson().fromJson(
        """{"message_id":"$id","thread_id":"t1","subject":"$subject","summary":"Hi $id","body":"<b>Hi</b>","timestamp":"2026-12-16T07:00:00",
           "sender":{"name":"Ann Lee","contact_id":"","external_id":"ann@example.com"},"receivers":[{"name":"Bob","contact_id":"c1","external_id":"bob@example.com"}],
           "ccs":[],"attachments":[],"flags":[${if (starred) "\"is_starred\"" else ""}],"folders":[],"allowed_actions":["delete"],"source":"nimble","type":"email"}""",
        MessageEntity::class.java
    )

    @Test
    fun `message details show the message and offer its actions`() {
        val view = MessageDetailsView(activity)
        // The observer is subscribed before createView and bindViews, so no event is lost.
        val events = TestObserver<MessageDetailsView.UiEvent>().also { view.uiEvents.subscribe(it) }
        val root = view.createView(LayoutInflater.from(activity), null)
        view.bindViews(root)
        view.accept(MessageDetailsView.ViewModel(
            subject = "Hello Bob", sentDate = "2026-12-16T07:00:00", message = "<b>Hi</b>",
            sender = ParticipantEntity("Ann Lee", "", "ann@example.com", null),
            participants = listOf(ParticipantEntity("Bob", "c1", "bob@example.com", null)),
            attachments = emptyList(), isImportant = true, isOptionsMenuVisible = false, canRemoveMessage = true,
            isLoadingAttachment = false, isLoading = false, hasDataError = false, error = null
        ))
        show(root)
        assertEquals("Hello Bob", root.findViewById<TextView>(R.id.textview_messagedetails_subject).text.toString())
        assertEquals("Ann Lee", root.findViewById<TextView>(R.id.textview_messagedetails_sender_name).text.toString())
        // Only containment is checked, because the participants line may wrap the names in other
        // text.
        assertTrue(root.findViewById<TextView>(R.id.textview_messagedetails_participants).text.contains("Bob"))
        root.findViewById<View>(R.id.imageview_messagedetails_important_icon).performClick()
        // The test uses any rather than an exact list, because the stream may hold other events
        // besides this one.
        assertTrue(events.values().any { it == MessageDetailsView.UiEvent.ImportantClicked })
    }

    @Test
    fun `a thread lists its messages with the actions row, and a row opens its message`() {
        val view = ThreadDetailsView(activity)
        val events = TestObserver<ThreadDetailsView.UiEvent>().also { view.uiEvents.subscribe(it) }
        val root = view.createView(LayoutInflater.from(activity), null)
        view.bindViews(root)
        val first = message("m1", "Hello Bob", starred = true)
        // The list has one message row followed by ActionsItem, so an itemCount of 2 shows that
        // the actions become a row of their own.
        view.accept(ThreadDetailsView.ViewModel(
            subject = "Hello Bob",
            messages = listOf(ThreadDetailsView.MessageItem(first), ThreadDetailsView.ActionsItem),
            isImportant = true, isLoading = false, isLoadingError = false, optionsMenuVisible = false,
            canRemoveThread = true, error = null
        ))
        show(root)
        val list = root.findViewById<RecyclerView>(R.id.recyclerview_threaddetails_messages)
        assertEquals(2, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Ann Lee", row.findViewById<TextView>(R.id.textview_itemmessage_sender_name).text.toString())
        // Clicking the row must emit ShowMessageClicked carrying that row's message, which is
        // matched by its id "m1".
        row.performClick()
        assertTrue(events.values().any { it is ThreadDetailsView.UiEvent.ShowMessageClicked && it.message.messageId == "m1" })
        // Position 1 is the actions row, and its reply text view must emit ReplyClicked. contains
        // works because ReplyClicked is compared by equality.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.textview_itemthreadactions_reply).performClick()
        assertTrue(events.values().contains(ThreadDetailsView.UiEvent.ReplyClicked))
    }

    @Test
    fun `a web form shows its report chart and counts`() {
        val view = WebformDetailsView(activity, activity.supportFragmentManager)
        val root = view.createView(LayoutInflater.from(activity), null)
        view.bindViews(root)
        // The statistics give a responses_count of 3, which the total value field must show as
        // "3". The new-responses count is not checked.
        val form = Gson().fromJson(
            """{"form_id":"f1","published_at":"2026-12-16T07:00:00","owner":{"id":"u1"},
               "public_version":{"form_name":"Contact us","icon_id":"form","fields":[],"status_options":["new","done"]},
               "statistics":{"responses_count":3,"new_responses_count":2}}""",
            WebformEntity::class.java
        )
        // Two daily reports are passed, and the test only asserts that the chart was given an
        // entry producer.
        view.accept(WebformDetailsView.ViewModel(
            webform = form, reports = listOf(WebformReportEntity("2026-12-15", 1), WebformReportEntity("2026-12-16", 2)),
            responses = emptyList(), statuses = listOf("new", "done"), users = emptyList(), statusesVisible = false,
            usersVisible = false, linkCopiedMessageVisible = false, notificationsEnabled = false,
            notificationsButtonEnabled = true, isLoading = false, isLoadingMore = false, error = null
        ))
        show(root)
        assertEquals("Contact us", root.findViewById<TextView>(R.id.textview_webformdetails_name).text.toString())
        assertEquals("3", root.findViewById<TextView>(R.id.textview_webformdetails_total_value).text.toString())
        assertNotNull(root.findViewById<ComposedChartView>(R.id.composedchartview_webformdetails_report).entryProducer)
    }

    @Test
    fun `the tracking feed's menu holds the filter, which opens the filter sheet`() {
        val view = EmailTrackingView(activity, activity.supportFragmentManager, false)
        val events = TestObserver<EmailTrackingView.UiEvent>().also { view.uiEvents.subscribe(it) }
        // A standalone MenuBuilder receives the view's options menu, which shows that the menu
        // holds the filter item.
        val menu = MenuBuilder(activity)
        view.onCreateOptionsMenu(menu, activity.menuInflater)
        assertNotNull(menu.findItem(R.id.menuitem_filter))
        val root = view.createView(LayoutInflater.from(activity), null)
        view.bindViews(root)
        show(root)
        activity.onOptionsItemSelected(menu.findItem(R.id.menuitem_filter))
        // The tracking menu is also inflated into the toolbar's own menu and the filter item is
        // triggered there. The assertion passes if either route emits FilterClicked.
        root.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar_emailtracking).menu.let { toolbarMenu ->
            activity.menuInflater.inflate(R.menu.menu_email_tracking, toolbarMenu)
            toolbarMenu.performIdentifierAction(R.id.menuitem_filter, 0)
        }
        assertTrue(events.values().contains(EmailTrackingView.UiEvent.FilterClicked))
    }

    @Test
    fun `a response shows its answers and the contact to link`() {
        val view = com.prilelin.client.features.webformrespond.page.WebformRespondDetailsView(activity.supportFragmentManager)
        val events = TestObserver<com.prilelin.client.features.webformrespond.page.WebformRespondDetailsView.UiEvent>().also { view.uiEvents.subscribe(it) }
        val root = view.createView(LayoutInflater.from(activity), null)
        view.bindViews(root)
        // This is the one existing contact offered for linking, and it is identified as "c1" in
        // the event check.
        val cid = com.prilelin.client.domain.entities.RelatedContactEntity(id = "c1", name = "Cid Moe", email = listOf("cid@example.com"))
        view.accept(com.prilelin.client.features.webformrespond.page.WebformRespondDetailsView.ViewModel(
            respondDate = "2026-12-16T07:00:00",
            items = listOf(com.prilelin.client.features.webformrespond.page.RespondStatusItem("new")),
            linkedContact = null, statuses = listOf("new", "done"), users = emptyList(),
            existingContacts = listOf(cid), searchQuery = "", suggestedContacts = emptyList(),
            contactsMappingErrorVisible = false, statusesVisible = false, usersVisible = false, isLoading = false, error = null
        ))
        show(root)
        // The existing-contacts widget holds its own RecyclerView, which is looked up inside it.
        val existing = root.findViewById<com.prilelin.client.common.platform.ui.WebformResponseRelatedContactsView>(R.id.relatedContactsview_responddetails_existing_contacts)
        val list = existing.findViewById<RecyclerView>(R.id.recyclerview_container)
        // The inner list is measured with a height of at most 1920 px and laid out on its own, so
        // that row 0 has a view holder before it is clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, 1920)
        // The row's action text must emit LinkContactClicked carrying that row's contact.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.textview_itemrelatedcontact_action).performClick()
        assertTrue(events.values().any { it is com.prilelin.client.features.webformrespond.page.WebformRespondDetailsView.UiEvent.LinkContactClicked && it.contact.id == "c1" })
    }
}
