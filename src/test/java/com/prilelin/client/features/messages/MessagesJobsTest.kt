/*
 * Runs the message, e-mail tracking and web form jobs. Each test builds a feature directly or
 * through Koin with parametersOf, drives it with accept(Wish), lets its work run with idle(), and
 * then checks the feature's state, its collected news or navigation events, and the server's JSON
 * read back through call(). testModules() registers factories for the features so Koin can build
 * them from positional parameters, together with each screen's own module so that fragments placed
 * by host() resolve their dependencies. Several tests start from sendMessage(), which creates a
 * contact and sends it a tracked message through AddMessageFeature. News are collected right after
 * a feature is built and before idle(), so events emitted while it first loads are caught.
 */
package com.prilelin.client.features.messages

import com.google.gson.JsonParser
import com.prilelin.client.JobsTestSetup
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.features.messagedetails.MessageDetailsFragment
import com.prilelin.client.features.messagedetails.messageDetailsModule
import com.prilelin.client.features.threaddetails.ThreadDetailsFragment
import com.prilelin.client.features.threaddetails.threadDetailsModule
import androidx.appcompat.app.AppCompatActivity
import android.widget.TextView
import org.robolectric.Robolectric
import android.content.ClipboardManager
import android.content.DialogInterface
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.prilelin.client.common.R
import java.net.URLDecoder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.prilelin.client.domain.entities.MutePeriodType
import com.prilelin.client.domain.entities.ParticipantEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.ValidationError
import com.prilelin.client.features.addmessage.AddMessageFeature
import com.prilelin.client.features.emailtracking.EmailTrackingFeature
import com.prilelin.client.features.messagedetails.MessageDetailsFeature
import com.prilelin.client.features.threaddetails.ThreadDetailsFeature
import com.prilelin.client.features.trackinghistory.TrackingHistoryFeature
import com.prilelin.client.features.webformdetails.WebformDetailsFeature
import com.prilelin.client.features.webformrespond.page.WebformRespondDetailsFeature
import com.prilelin.client.features.webforms.WebformsFeature
import com.prilelin.client.domain.entities.MessageActionType
import com.prilelin.client.domain.entities.WebformEntity
import com.prilelin.client.domain.entities.WebformResponseEntity
import com.prilelin.client.features.messagewebform.MessageWebFormBundle
import com.prilelin.client.features.messagewebform.MessageWebFormFeature
import com.prilelin.client.features.messagewebform.MessageWebFormFragment
import com.prilelin.client.features.messagewebform.MessageWebFormNavigationEvent
import com.prilelin.client.features.messagewebform.messageWebFormModule
import com.prilelin.client.features.threaddetails.ThreadDetailsNavigationEvent
import com.prilelin.client.features.webformrespond.WebformRespondHostFeature
import org.koin.core.parameter.parametersOf
import com.prilelin.client.features.emailtracking.EmailTrackingFragment
import com.prilelin.client.features.emailtracking.EmailTrackingNavigationEvent
import com.prilelin.client.features.emailtracking.emailTrackingModule
import com.prilelin.client.features.trackinghistory.TrackingHistoryFragment
import com.prilelin.client.features.trackinghistory.trackingHistoryModule
import com.prilelin.client.features.webforms.WebformsFragment
import com.prilelin.client.features.webforms.WebformsNavigationEvent
import com.prilelin.client.features.webforms.webformsModule
import com.prilelin.client.features.webformdetails.WebformDetailsFragment
import com.prilelin.client.features.webformdetails.WebformDetailsNavigationEvent
import com.prilelin.client.features.webformdetails.webformDetailsModule
import com.prilelin.client.features.webformrespond.WebformRespondHostFragment
import com.prilelin.client.features.webformrespond.webformRespondHostModule
import com.prilelin.client.features.webformrespond.page.webformRespondDetailsModule
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner

/**
 * The message, e-mail tracking and web form jobs, each through its feature and the app's use cases
 * (from useCasesModule), repositories and Retrofit API against the stand-in server in-process.
 */
@RunWith(RobolectricTestRunner::class)
class MessagesJobsTest : JobsTestSetup() {

    /**
     * Koin hands each factory its parameters by position, so parametersOf must list them in the
     * destructured order; for example parametersOf(messageId, null, null) gives messageId, contact
     * = null, deal = null.
     */
    override fun testModules() = listOf(module {
        // The screens' features as FeaturesModule builds them.
        factory { (emailId: String) ->
            ThreadDetailsFeature(
                state = ThreadDetailsFeature.State(emailId = emailId),
                getMessagesThreadUseCase = get(), deleteThreadUseCase = get(), changeThreadImportanceUseCase = get(),
                setMessageImportantUseCase = get(), removeMessageImportantUseCase = get()
            )
        }
        // contact and deal are nullable, and this test always passes null for both.
        factory { (messageId: String, contact: ContactEntity?, deal: NewDealEntity?) ->
            MessageDetailsFeature(
                initialState = MessageDetailsFeature.State(messageId = messageId, contact = contact, deal = deal),
                getMessageUseCase = get(), setMessageImportantUseCase = get(), removeMessageImportantUseCase = get(),
                setMessageReadUseCase = get(), showAttachmentUseCase = get(), deleteMessageUseCase = get()
            )
        }
        // The whole bundle is one parameter; its fields are copied into the form's initial state.
        factory { (bundle: MessageWebFormBundle) ->
            MessageWebFormFeature(
                initialState = MessageWebFormFeature.State(
                    actionType = bundle.actionType, receiver = bundle.contact, subject = bundle.subject,
                    message = bundle.message, messageId = bundle.messageId, recipients = bundle.recipients
                ),
                getMessageFormUrlUseCase = get(), getMessagesAccountsUseCase = get(), showWebUrlUseCase = get(),
                chooseFileUseCase = get(), rxPermission = get()
            )
        }
        // A null messageId builds the full tracking feed.
        factory { (messageId: String?) ->
            EmailTrackingFeature(initialState = EmailTrackingFeature.State(messageId = messageId), getMessageNotificationUseCase = get())
        }
        // The order is messageId, trackedId, subject, the same order in which the test reads them
        // from the feed's MessageTrackingClicked news.
        factory { (messageId: String?, trackedId: String, messageSubject: String) ->
            TrackingHistoryFeature(
                initialState = TrackingHistoryFeature.State(messageId = messageId, trackedId = trackedId, messageSubject = messageSubject),
                getMessageTrackingEventsUseCase = get(), getMessageUseCase = get(), markNotificationReadUseCase = get(),
                muteThreadUseCase = get(), unmuteThreadUseCase = get()
            )
        }
        // The order is form id, response id, assigned-to-me flag, so parametersOf(null, null,
        // true) lists only the forms assigned to the user.
        factory { (webformId: String?, responseId: String?, assignedForCurrentUser: Boolean) ->
            WebformsFeature(
                initialState = WebformsFeature.State(assignedForCurrentUser = assignedForCurrentUser, webformId = webformId, responseId = responseId),
                getWebformsUseCase = get()
            )
        }
        // responseId preselects a response on the details screen.
        factory { (webform: WebformEntity, responseId: String?) ->
            WebformDetailsFeature(
                initialState = WebformDetailsFeature.State(webform = webform, selectedResponseId = responseId),
                getWebformUseCase = get(), getUsersUseCase = get(), getWebformReportsUseCase = get(), getWebformResponsesUseCase = get(),
                getWebformResponseUseCase = get(), copyWebformLinkUseCase = get(), updateWebformResponseOwnerUseCase = get(),
                updateWebformResponseStatusUseCase = get(), updateWebformNotificationSettingsUseCase = get(),
                getWebformNotificationSettingsUseCase = get(), getNotificationSettingsUseCase = get()
            )
        }
        // The host receives the selected response and the whole list it came from.
        factory { (webform: WebformEntity, responses: List<WebformResponseEntity>, respond: WebformResponseEntity) ->
            WebformRespondHostFeature(
                initialState = WebformRespondHostFeature.State(webform = webform, responses = responses, selectedRespond = respond),
                getWebformContactsMappingUseCase = get(), getUsersUseCase = get()
            )
        }
        // The order here is webform, users, response, while the state takes them in another order,
        // so callers must follow the destructuring.
        factory { (webform: WebformEntity, users: List<UserEntity>, respond: WebformResponseEntity) ->
            WebformRespondDetailsFeature(
                initialState = WebformRespondDetailsFeature.State(webform = webform, respond = respond, users = users),
                getResponseExistingContactsUseCase = get(), updateWebformResponseOwnerUseCase = get(),
                updateWebformResponseStatusUseCase = get(), getContactsSuggestionsUseCase = get(),
                createContactFromWebformResponseUseCase = get(), linkContactToWebformResponseUseCase = get(),
                unlinkContactFromWebformResponseUseCase = get()
            )
        }
    }, threadDetailsModule, messageDetailsModule, messageWebFormModule, emailTrackingModule, trackingHistoryModule,
        webformsModule, webformDetailsModule, webformRespondHostModule, webformRespondDetailsModule)

    /**
     * Creates the person on the server and returns the entity the compose and link screens take,
     * with the given name and one e-mail.
     */
    private fun newContact(first: String, email: String): RelatedContactEntity {
        val body = """{"record_type":"person","fields":{"first name":[{"value":"$first","modifier":""}],"email":[{"value":"$email","modifier":"work"}]}}"""
        val created = JsonParser.parseString(call("POST", "api/v1/contact", body)).asJsonObject
        val id = (created.get("resources")?.asJsonArray?.get(0)?.asJsonObject ?: created).get("id").asString
        // The entity holds only the id, the name and the single e-mail; nothing else is read back
        // from the server.
        return RelatedContactEntity(id = id, name = first, email = listOf(email))
    }

    /**
     * A null contact gives an empty recipient list, which is how the validation test sends a
     * message with no recipient.
     */
    private fun addMessageFeature(contact: RelatedContactEntity?) = AddMessageFeature(
        state = AddMessageFeature.State(
            contact = contact,
            contacts = contact?.let { listOf(ParticipantEntity(it)) } ?: emptyList()
        ),
        createMessageUseCase = koin.get(), getUserUseCase = koin.get(), getMessagesAccountsUseCase = koin.get(),
        getSettingsDefaultEmailUseCase = koin.get(), getSettingsDefaultTrackingUseCase = koin.get(),
        getMessagesTemplatesUseCase = koin.get(), mergeMessagesTemplateUseCase = koin.get(), uploadFileUseCase = koin.get(),
        chooseFileUseCase = koin.get(), getContactsEmailsSuggestionsUseCase = koin.get(), permission = koin.get()
    ).also { feature -> subscriptions += io.reactivex.Observable.wrap(feature.news).subscribe { news += it } }

    /** Sends a tracked message to a new contact through the compose screen's feature; returns the server's copy. */
    private fun sendMessage(): com.google.gson.JsonObject {
        // A new contact per call means each test's message has its own recipient history.
        val contact = newContact("Bob", "bob@example.com")
        val feature = addMessageFeature(contact)
        // The first idle lets the feature load the sender and default settings before the subject
        // and body are set.
        idle()
        feature.accept(AddMessageFeature.Wish.ChangeSubject("Hello Bob"))
        feature.accept(AddMessageFeature.Wish.ChangeMessage("<b>Hi</b> there"))
        idle(100)
        // ChangeTracking flips the setting, so it is sent only when tracking is off; sending it
        // blindly would turn tracking off when the default is on.
        if (!feature.state.trackingEnabled) feature.accept(AddMessageFeature.Wish.ChangeTracking)
        idle(100)
        feature.accept(AddMessageFeature.Wish.SendMessage)
        idle()
        // MessageSent in the collected news shows the send went through before the server is
        // queried.
        assertTrue(news.any { it is AddMessageFeature.News.MessageSent })
        // The sent message is the contact's last contact.
        val id = Regex("\"object_id\":\"([^\"]+)\"").find(call("GET", "api/v1/contact/${contact.id}"))!!.groupValues[1]
        // The message's JSON read here is what the tests take message_id, thread_id and tracked_id
        // from.
        return JsonParser.parseString(call("GET", "api/v1/messages/$id")).asJsonObject
    }

    @Test
    fun `a message without a recipient shows the validation error, one to a contact is sent`() {
        // No contact, so the recipient list is empty.
        val empty = addMessageFeature(null)
        idle()
        // The sender must be loaded first, so that the error that follows is the missing recipient
        // and not a missing sender.
        assertNotNull(empty.state.sender)
        empty.accept(AddMessageFeature.Wish.SendMessage)
        idle(200)
        // The send fails in validation with ValidationError, and no MessageSent news follows.
        assertTrue(empty.state.error is ValidationError)
        assertFalse(news.any { it is AddMessageFeature.News.MessageSent })

        val sent = sendMessage()
        assertEquals("Hello Bob", sent.get("subject").asString)
        // The first receiver's external_id is the e-mail the message was addressed to.
        assertEquals("bob@example.com", sent.getAsJsonArray("receivers")[0].asJsonObject.get("external_id").asString)
    }

    @Test
    fun `a message and its thread open, the message is starred and deleted`() {
        val sent = sendMessage()
        val messageId = sent.get("message_id").asString
        val threadId = sent.get("thread_id").asString

        // Each koin.get() is resolved by the type of the constructor parameter it fills, so the
        // six calls yield six different use cases.
        val details = MessageDetailsFeature(
            MessageDetailsFeature.State(messageId = messageId),
            koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get()
        )
        // Subscribed before idle(), so DeleteMessageClicked is caught later.
        subscriptions += io.reactivex.Observable.wrap(details.news).subscribe { news += it }
        idle()
        assertEquals("Hello Bob", details.state.subject)
        assertFalse(details.state.isImportant)

        details.accept(MessageDetailsFeature.Wish.MarkMessageAsImportant)
        idle()
        assertTrue(details.state.isImportant)
        // The test treats the presence of the is_starred key in the message's JSON as starred; the
        // module test later checks it is gone after a second tap.
        assertTrue(call("GET", "api/v1/messages/$messageId").contains("is_starred"))

        // Only five koin.get() calls are made because ThreadDetailsFeature takes five use cases.
        val thread = ThreadDetailsFeature(
            ThreadDetailsFeature.State(emailId = threadId),
            koin.get(), koin.get(), koin.get(), koin.get(), koin.get()
        )
        idle()
        assertEquals("Hello Bob", thread.state.thread?.subject)
        assertEquals(listOf(messageId), thread.state.messages.map { it.messageId })
        // The thread counts as important because its only message was just starred.
        assertTrue(thread.state.isImportant)

        details.accept(MessageDetailsFeature.Wish.DeleteMessage)
        idle()
        assertTrue(news.any { it is MessageDetailsFeature.News.DeleteMessageClicked })
        // Either the message or its thread reports not found; the test accepts both.
        assertTrue(call("GET", "api/v1/messages/$messageId").contains("not found") ||
            call("GET", "api/v1/messages/threads/$threadId").contains("not found"))
        // A deleted message no longer opens: the screen shows the error as for a missing one.
        val reopened = koin.get<MessageDetailsFeature> { parametersOf(messageId, null, null) }
        idle()
        // Loading the deleted message must leave an error in the state.
        assertNotNull(reopened.state.error)
    }

    @Test
    fun `an opened message shows in the tracking feed, its history opens from it and marks it read, its thread is muted and unmuted, its message opens`() {
        val sent = sendMessage()
        val messageId = sent.get("message_id").asString
        val trackedId = sent.get("tracked_id").asString
        // The recipient opens the message: the tracking pixel is fetched.
        http.newCall(Request.Builder().url(base + "t/$trackedId").build()).execute().close()

        val feed = koin.get<EmailTrackingFeature> { parametersOf(null) }
        val feedNews = newsOf(feed.news)
        idle()
        // Exactly one open is listed, and it belongs to the message just sent.
        assertEquals(1, feed.state.notifications.size)
        assertEquals(messageId, feed.state.notifications[0].details.messageId)

        // A tapped open opens its history, which marks the open read: the feed no longer lists it.
        feed.accept(EmailTrackingFeature.Wish.ShowMessageTrackingEvents(feed.state.notifications[0]))
        idle(200)
        // single() fails on zero or several clicks, so the tap is emitted exactly once.
        val tapped = feedNews.filterIsInstance<EmailTrackingFeature.News.MessageTrackingClicked>().single()
        assertEquals("Hello Bob", tapped.messageSubject)
        // The history is built from the tapped news's own ids and subject, as the screen's
        // navigation would pass them.
        val history = koin.get<TrackingHistoryFeature> { parametersOf(tapped.messageId, tapped.trackedId, tapped.messageSubject) }
        val historyNews = newsOf(history.news)
        idle()
        assertEquals(1, history.state.trackingEvents.size)
        assertFalse(history.state.isThreadMuted)
        // The history marks the open read while it loads, before any wish is sent.
        assertTrue(historyNews.contains(TrackingHistoryFeature.News.NotificationAsReadMarked))
        // A fresh feed, idled once, must list nothing now that the only open is read.
        assertEquals(0, koin.get<EmailTrackingFeature> { parametersOf(null) }.also { idle() }.state.notifications.size)

        // MuteThread on an unmuted thread first shows the period picker; the thread is muted only
        // after a period is chosen.
        history.accept(TrackingHistoryFeature.Wish.MuteThread)
        idle(200)
        assertTrue(history.state.mutePeriodVisible)
        history.accept(TrackingHistoryFeature.Wish.ChangeMutePeriod(MutePeriodType.Forever))
        idle()
        assertTrue(history.state.isThreadMuted)
        // Mute on a muted thread unmutes it.
        history.accept(TrackingHistoryFeature.Wish.MuteThread)
        idle()
        assertFalse(history.state.isThreadMuted)

        // ShowMessage loads the message and its contact before emitting ShowMessageClicked, hence
        // the longer idle.
        history.accept(TrackingHistoryFeature.Wish.ShowMessage)
        idle(200)
        val shown = historyNews.filterIsInstance<TrackingHistoryFeature.News.ShowMessageClicked>().single()
        assertEquals(messageId, shown.message.messageId)
        // The contact found for the message is Bob, the name given in sendMessage().
        assertEquals("Bob", shown.contact?.name)

        // A push naming a message opens the feed at that message.
        val pushed = newsOf(koin.get<EmailTrackingFeature> { parametersOf(messageId) }.news)
        idle()
        assertEquals(listOf(messageId), pushed.filterIsInstance<EmailTrackingFeature.News.MessageShown>().map { it.messageId })
    }

    @Test
    fun `a web form opens with its chart and responses, a response's status changes and a contact is linked`() {
        // The server starts with exactly one web form; single() fails on any other count.
        val forms = WebformsFeature(WebformsFeature.State(assignedForCurrentUser = false), koin.get())
        idle()
        val form = forms.state.webforms.single()
        // The response is posted with auth = false to the form's public address, as a visitor
        // filling in the form would.
        call("POST", "forms/${form.formId}", """{"first name":"Cid","last name":"Moe","email":"cid@example.com","message":"Call me"}""", auth = false)

        val details = WebformDetailsFeature(
            WebformDetailsFeature.State(webform = form),
            koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get()
        )
        idle()
        // Summing count over all report entries gives the total number of responses, 1 here.
        assertEquals(1, details.state.reports.sumOf { it.count })
        val response = details.state.responses.single()
        // A new response starts with status "New".
        assertEquals("New", response.status)

        val respond = WebformRespondDetailsFeature(
            WebformRespondDetailsFeature.State(webform = form, respond = response, users = emptyList()),
            koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get()
        )
        idle()
        // The status change is written to the server and shown in the page's state.
        respond.accept(WebformRespondDetailsFeature.Wish.ChangeStatus("Done"))
        idle()
        assertEquals("Done", respond.state.respond.status)
        // The exact "status":"Done" pair must be present, not just the word Done.
        assertTrue(call("GET", "api/v1/webforms/${form.formId}/responses/${response.responseId}").contains("\"status\":\"Done\""))

        // Cid is created after the response, so there is a contact for the page to link.
        val cid = newContact("Cid", "cid@example.com")
        respond.accept(WebformRespondDetailsFeature.Wish.LinkContact(
            com.prilelin.client.domain.entities.ContactEntity(id = cid.id!!, name = cid.name)))
        idle()
        // The link appears in the state and in the response's JSON through Cid's id.
        assertEquals(cid.id, respond.state.respond.linkedContact?.id)
        assertTrue(call("GET", "api/v1/webforms/${form.formId}/responses/${response.responseId}").contains(cid.id!!))
    }

    /**
     * Hosts a screen in a bare AppCompat activity: the theme is set before setup(), commitNow()
     * adds the fragment synchronously, and idle() lets its first load finish before views are
     * read.
     */
    private fun host(fragment: androidx.fragment.app.Fragment): AppCompatActivity {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(com.prilelin.client.common.R.style.AppThemeBase) }.setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
        return activity
    }

    @Test
    fun `the thread and message screens open through their modules and star the message`() {
        val sent = sendMessage()
        val messageId = sent.get("message_id").asString
        val threadId = sent.get("thread_id").asString

        val threadScreen = host(ThreadDetailsFragment.newInstance(threadId, "event_id:to_test"))
        // rootView climbs from the list to the top of the window, so the subject and the star are
        // found anywhere in the screen.
        val threadRoot = threadScreen.findViewById<android.view.View>(com.prilelin.client.common.R.id.recyclerview_threaddetails_messages).rootView
        assertEquals("Hello Bob", threadRoot.findViewById<TextView>(com.prilelin.client.common.R.id.textview_threaddetails_subject).text.toString())
        // The message was not starred, so tapping the thread's star stars it.
        threadRoot.findViewById<android.view.View>(com.prilelin.client.common.R.id.imageview_threaddetails_important_icon).performClick()
        idle()
        assertTrue(call("GET", "api/v1/messages/$messageId").contains("is_starred"))

        val messageScreen = host(MessageDetailsFragment.newInstance(messageId, null, null, null))
        assertEquals("Hello Bob", messageScreen.findViewById<TextView>(com.prilelin.client.common.R.id.textview_messagedetails_subject).text.toString())
        // The message is already starred from the thread screen, so this tap unstars it, and
        // is_starred disappears.
        messageScreen.findViewById<android.view.View>(com.prilelin.client.common.R.id.imageview_messagedetails_important_icon).performClick()
        idle()
        assertFalse(call("GET", "api/v1/messages/$messageId").contains("is_starred"))

    }

    @Test
    fun `a contact's e-mail and a thread's reply open the e-mail form with the user's token, closing asks first, the thread is deleted`() {
        val sent = sendMessage()
        val messageId = sent.get("message_id").asString
        val threadId = sent.get("thread_id").asString
        val dan = newContact("Dan", "dan@example.com")

        // A contact's Send e-mail (MessageWebFormScreen with the contact): the form has the contact as its receiver.
        val form = host(MessageWebFormFragment.newInstance(dan, emptyList(), null, null, null, MessageActionType.Send))
        // The shadow's lastLoadedUrl is the address the form's WebView was told to load.
        val url = shadowOf(form.findViewById<WebView>(R.id.webview_messagewebform)).lastLoadedUrl
        // The URL carries the user's token and device=android, then predefinedData as the last
        // parameter.
        assertTrue(url, url.startsWith("${base}app/email-form/?token=$token&device=android&predefinedData="))
        // predefinedData is URL-encoded, so it is decoded before looking for Dan's address.
        assertTrue(URLDecoder.decode(url.substringAfter("predefinedData="), "UTF-8").contains("dan@example.com"))
        // Back asks before closing; yes closes the screen.
        val toolbar = form.findViewById<Toolbar>(R.id.toolbar_messagewebform)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        idle(200)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(200)
        // Closing shows up as BackClicked in the recorded navigation events.
        assertTrue(navigation.contains(MessageWebFormNavigationEvent.BackClicked))

        // Reply on the thread screen opens the form for its last message (MessageWebFormScreen with the message and the action).
        val thread = host(ThreadDetailsFragment.newInstance(threadId, "event_id:to_test"))
        val rows = thread.findViewById<RecyclerView>(R.id.recyclerview_threaddetails_messages)
        // Position 1 is the row with the reply action in this one-message thread; !! fails if that
        // row is not bound.
        rows.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.textview_itemthreadactions_reply).performClick()
        idle(200)
        val reply = navigation.filterIsInstance<ThreadDetailsNavigationEvent.ReplyMessageClicked>().single()
        // The reply targets the thread's only message, the one just sent.
        assertEquals(messageId, reply.messageId)
        val replyForm = host(MessageWebFormFragment.newInstance(null, emptyList(), null, null, reply.messageId, MessageActionType.Reply))
        // The reply form's URL ends with the message id and action=reply.
        assertTrue(shadowOf(replyForm.findViewById<WebView>(R.id.webview_messagewebform)).lastLoadedUrl.endsWith("&messageId=$messageId&action=reply"))

        val threadFeature = koin.get<ThreadDetailsFeature> { parametersOf(threadId) }
        val threadNews = newsOf(threadFeature.news)
        idle()
        // DeleteThread removes the thread on the server and emits DeleteThreadClicked.
        threadFeature.accept(ThreadDetailsFeature.Wish.DeleteThread)
        idle()
        assertTrue(threadNews.any { it is ThreadDetailsFeature.News.DeleteThreadClicked })
        assertTrue(call("GET", "api/v1/messages/threads/$threadId").contains("not found"))
    }

    @Test
    fun `a web form from a push opens at its response, link copied, alerts switched, response assigned, its page finds the matching contact, a search finds it, a contact is made from the answers and unlinked`() {
        // Takes the first form_id the server lists.
        val formId = Regex("\"form_id\":\"([^\"]+)\"").find(call("GET", "api/v1/webforms"))!!.groupValues[1]
        // The public form post replies with the new response's id.
        val responseId = Regex("\"response_id\":\"([^\"]+)\"").find(call("POST", "forms/$formId",
            """{"first name":"Cid","last name":"Moe","email":"cid@example.com","message":"Call me"}""", auth = false))!!.groupValues[1]
        val cid = newContact("Cid", "cid@example.com")
        // The user has new response alerts on in the app's settings.
        koin.get<android.content.SharedPreferences>().edit().putBoolean("key:new_response_alerts", true).commit()

        // The push's form and response open at once.
        val listNews = newsOf(koin.get<WebformsFeature> { parametersOf(formId, responseId, false) }.news)
        idle()
        val opened = listNews.filterIsInstance<WebformsFeature.News.WebformClicked>().single()
        assertEquals(responseId, opened.responseId)
        val details = koin.get<WebformDetailsFeature> { parametersOf(opened.webform, opened.responseId) }
        val detailsNews = newsOf(details.news)
        idle()
        // Given the preselected response, the details emit WebformRespondClicked for it while
        // loading.
        val respondClicked = detailsNews.filterIsInstance<WebformDetailsFeature.News.WebformRespondClicked>().single()
        assertEquals(responseId, respondClicked.respond.responseId)

        details.accept(WebformDetailsFeature.Wish.CopyWebformLink)
        idle(200)
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        // The copied link has the form id and the company id.
        assertEquals("${base}web-form/?formId=$formId&companyId=$companyId", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertTrue(details.state.notificationsButtonEnabled)
        // Switching flips the alerts: the form's granular settings include mobile exactly when
        // alerts end up on, so the expected value is the opposite of before.
        val alertsOn = details.state.notificationsEnabled
        details.accept(WebformDetailsFeature.Wish.ChangeNotifications)
        idle()
        assertEquals(!alertsOn, call("GET", "api/v1/notifications/granular/webforms_granular_notifications/$formId").contains("mobile"))
        // The current user is picked from the loaded users by userId.
        val me = details.state.users.first { it.userId == userId }
        // ShowUsers selects the response first, so the ChangeAssignedTo that follows knows which
        // response to reassign.
        details.accept(WebformDetailsFeature.Wish.ShowUsers(details.state.responses.single()))
        idle(200)
        details.accept(WebformDetailsFeature.Wish.ChangeAssignedTo(me))
        idle()
        assertEquals(me, details.state.responses.single().assignee)
        // The response's JSON now holds the user's id.
        assertTrue(call("GET", "api/v1/webforms/$formId/responses/$responseId").contains("\"id\":\"$userId\""))
        // The list's assigned-to-me mode counts the new response now assigned to the user.
        assertEquals(1, koin.get<WebformsFeature> { parametersOf(null, null, true) }.also { idle() }.state.webforms.single().statistics.filteredResponsesCount)

        // The response's page: the host reads the form's contact matching, the page finds Cid by the answered e-mail.
        val host = koin.get<WebformRespondHostFeature> { parametersOf(respondClicked.webform, respondClicked.responses, respondClicked.respond) }
        idle()
        // The page takes the users the host loaded, in webform, users, response order.
        val page = koin.get<WebformRespondDetailsFeature> { parametersOf(host.state.webform, host.state.users, respondClicked.respond) }
        idle()
        // Only Cid matches the answered e-mail.
        assertEquals(listOf(cid.id), page.state.existingContacts.map { it.id })
        // The partial query "Ci" is enough to suggest Cid.
        page.accept(WebformRespondDetailsFeature.Wish.ChangeSearchQuery("Ci"))
        idle()
        assertEquals(listOf(cid.id), page.state.suggestedContacts.map { it.id })
        // CreateContact makes a new contact from the answers and links it to the response.
        page.accept(WebformRespondDetailsFeature.Wish.CreateContact)
        idle()
        val made = page.state.respond.linkedContact!!
        // The new contact is not Cid, yet it carries the answered e-mail.
        assertTrue(made.id != cid.id && call("GET", "api/v1/contact/${made.id}").contains("cid@example.com"))
        // Unlinking takes a ContactEntity built from the linked contact's id and name.
        page.accept(WebformRespondDetailsFeature.Wish.UnlinkContact(ContactEntity(id = made.id!!, name = made.name)))
        idle()
        assertEquals(null, page.state.respond.linkedContact)
        // After unlinking, the response's JSON no longer mentions the new contact's id.
        assertFalse(call("GET", "api/v1/webforms/$formId/responses/$responseId").contains(made.id!!))
    }

    /** The rows [list] shows, laid out on a phone-sized screen. */
    private fun rows(activity: AppCompatActivity, list: Int): List<View> {
        // The list is forced to 1080 × 1920 px and laid out, so its rows bind without a layout
        // pass from the looper.
        val view = activity.findViewById<RecyclerView>(list)
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
        // Only positions with a bound view holder are kept; rows beyond the screen are dropped by
        // mapNotNull.
        return (0 until view.adapter!!.itemCount).mapNotNull { view.findViewHolderForAdapterPosition(it)?.itemView }
    }

    @Test
    fun `the tracking and web form screens open through their modules, a tapped open opens its history, a tapped form its details, a tapped response its page`() {
        val trackedId = sendMessage().get("tracked_id").asString
        // Fetching the tracking pixel records an open for the feed to list.
        http.newCall(Request.Builder().url(base + "t/$trackedId").build()).execute().close()
        // A response is posted so the form's details have a row to tap.
        val formId = Regex("\"form_id\":\"([^\"]+)\"").find(call("GET", "api/v1/webforms"))!!.groupValues[1]
        call("POST", "forms/$formId", """{"first name":"Cid","last name":"Moe","email":"cid@example.com","message":"Call me"}""", auth = false)

        val feed = host(EmailTrackingFragment.newInstance(null, false))
        // The first row with the notification text is taken, skipping rows that lack it.
        val openRow = rows(feed, R.id.recyclerview_emailtracking).first { it.findViewById<View>(R.id.textview_itememailtrackingevent_notification) != null }
        // The notification text ends with the message's subject.
        assertTrue(openRow.findViewById<TextView>(R.id.textview_itememailtrackingevent_notification).text.toString().endsWith("Hello Bob"))
        openRow.performClick()
        idle(200)
        // The tapped row's tracked id is the one just opened.
        val open = navigation.filterIsInstance<EmailTrackingNavigationEvent.MessageTrackingClicked>().single()
        assertEquals(trackedId, open.trackedId)
        val history = host(TrackingHistoryFragment.newInstance(open.messageId, open.trackedId, open.messageSubject, open.outEventId))
        // The history lists the single open.
        assertEquals(1, rows(history, R.id.recyclerview_trackinghistory).size)
        assertEquals("Hello Bob", history.findViewById<Toolbar>(R.id.toolbar_trackinghistory).title.toString())

        // Unlike the earlier factory, this newInstance takes four arguments; the list shows the
        // one form.
        val forms = host(WebformsFragment.newInstance(null, null, false, false))
        rows(forms, R.id.recyclerview_webforms).single().performClick()
        idle(200)
        val form = navigation.filterIsInstance<WebformsNavigationEvent.WebformClicked>().single()
        val details = host(WebformDetailsFragment.newInstance(form.webform, form.responseId, form.outEventId))
        // "Contact us" is the form's name as the server returns it.
        assertEquals("Contact us", details.findViewById<TextView>(R.id.textview_webformdetails_name).text.toString())
        // The first row with response values is taken, skipping rows without them.
        rows(details, R.id.recyclerview_webformdetails_responses).first { it.findViewById<View>(R.id.textview_itemwebformresponse_values) != null }.performClick()
        idle(200)
        val response = navigation.filterIsInstance<WebformDetailsNavigationEvent.WebformRespondClicked>().single()
        val page = host(WebformRespondHostFragment.newInstance(response.webform, response.responses, response.respond, response.outEventId))
        idle()
        // The response page lists Cid's answered e-mail among its field values.
        assertTrue(rows(page, R.id.recyclerview_responddetails_fields).any {
            it.findViewById<TextView>(R.id.textview_itemrespondfieldvalue_value)?.text?.toString() == "cid@example.com"
        })
    }
}
