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
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The message, e-mail tracking and web form jobs, each through its feature and the app's use cases
 * (from useCasesModule), repositories and Retrofit API against the stand-in server in-process.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MessagesJobsTest : JobsTestSetup() {

    override fun testModules() = listOf(module {
        // The screens' features as FeaturesModule builds them.
        factory { (emailId: String) ->
            ThreadDetailsFeature(
                state = ThreadDetailsFeature.State(emailId = emailId),
                getMessagesThreadUseCase = get(), deleteThreadUseCase = get(), changeThreadImportanceUseCase = get(),
                setMessageImportantUseCase = get(), removeMessageImportantUseCase = get()
            )
        }
        factory { (messageId: String, contact: ContactEntity?, deal: NewDealEntity?) ->
            MessageDetailsFeature(
                initialState = MessageDetailsFeature.State(messageId = messageId, contact = contact, deal = deal),
                getMessageUseCase = get(), setMessageImportantUseCase = get(), removeMessageImportantUseCase = get(),
                setMessageReadUseCase = get(), showAttachmentUseCase = get(), deleteMessageUseCase = get()
            )
        }
    }, threadDetailsModule, messageDetailsModule)

    private fun newContact(first: String, email: String): RelatedContactEntity {
        val body = """{"record_type":"person","fields":{"first name":[{"value":"$first","modifier":""}],"email":[{"value":"$email","modifier":"work"}]}}"""
        val created = JsonParser.parseString(call("POST", "api/v1/contact", body)).asJsonObject
        val id = (created.get("resources")?.asJsonArray?.get(0)?.asJsonObject ?: created).get("id").asString
        return RelatedContactEntity(id = id, name = first, email = listOf(email))
    }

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
        val contact = newContact("Bob", "bob@example.com")
        val feature = addMessageFeature(contact)
        idle()
        feature.accept(AddMessageFeature.Wish.ChangeSubject("Hello Bob"))
        feature.accept(AddMessageFeature.Wish.ChangeMessage("<b>Hi</b> there"))
        idle(100)
        if (!feature.state.trackingEnabled) feature.accept(AddMessageFeature.Wish.ChangeTracking)
        idle(100)
        feature.accept(AddMessageFeature.Wish.SendMessage)
        idle()
        assertTrue(news.any { it is AddMessageFeature.News.MessageSent })
        // The sent message is the contact's last contact.
        val id = Regex("\"object_id\":\"([^\"]+)\"").find(call("GET", "api/v1/contact/${contact.id}"))!!.groupValues[1]
        return JsonParser.parseString(call("GET", "api/v1/messages/$id")).asJsonObject
    }

    @Test
    fun `a message without a recipient shows the validation error, one to a contact is sent`() {
        val empty = addMessageFeature(null)
        idle()
        assertNotNull(empty.state.sender)
        empty.accept(AddMessageFeature.Wish.SendMessage)
        idle(200)
        assertTrue(empty.state.error is ValidationError)
        assertFalse(news.any { it is AddMessageFeature.News.MessageSent })

        val sent = sendMessage()
        assertEquals("Hello Bob", sent.get("subject").asString)
        assertEquals("bob@example.com", sent.getAsJsonArray("receivers")[0].asJsonObject.get("external_id").asString)
    }

    @Test
    fun `a message and its thread open, the message is starred and deleted`() {
        val sent = sendMessage()
        val messageId = sent.get("message_id").asString
        val threadId = sent.get("thread_id").asString

        val details = MessageDetailsFeature(
            MessageDetailsFeature.State(messageId = messageId),
            koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get()
        )
        subscriptions += io.reactivex.Observable.wrap(details.news).subscribe { news += it }
        idle()
        assertEquals("Hello Bob", details.state.subject)
        assertFalse(details.state.isImportant)

        details.accept(MessageDetailsFeature.Wish.MarkMessageAsImportant)
        idle()
        assertTrue(details.state.isImportant)
        assertTrue(call("GET", "api/v1/messages/$messageId").contains("is_starred"))

        val thread = ThreadDetailsFeature(
            ThreadDetailsFeature.State(emailId = threadId),
            koin.get(), koin.get(), koin.get(), koin.get(), koin.get()
        )
        idle()
        assertEquals("Hello Bob", thread.state.thread?.subject)
        assertEquals(listOf(messageId), thread.state.messages.map { it.messageId })
        assertTrue(thread.state.isImportant)

        details.accept(MessageDetailsFeature.Wish.DeleteMessage)
        idle()
        assertTrue(news.any { it is MessageDetailsFeature.News.DeleteMessageClicked })
        assertTrue(call("GET", "api/v1/messages/$messageId").contains("not found") ||
            call("GET", "api/v1/messages/threads/$threadId").contains("not found"))
    }

    @Test
    fun `an opened message shows in the tracking feed, its history opens and its thread is muted`() {
        val sent = sendMessage()
        val trackedId = sent.get("tracked_id").asString
        // The recipient opens the message: the tracking pixel is fetched.
        http.newCall(Request.Builder().url(base + "t/$trackedId").build()).execute().close()

        val feed = EmailTrackingFeature(EmailTrackingFeature.State(), koin.get())
        idle()
        assertEquals(1, feed.state.notifications.size)
        assertEquals(sent.get("message_id").asString, feed.state.notifications[0].details.messageId)

        val history = TrackingHistoryFeature(
            TrackingHistoryFeature.State(messageId = sent.get("message_id").asString, trackedId = trackedId, messageSubject = "Hello Bob"),
            koin.get(), koin.get(), koin.get(), koin.get(), koin.get()
        )
        idle()
        assertEquals(1, history.state.trackingEvents.size)
        assertFalse(history.state.isThreadMuted)

        history.accept(TrackingHistoryFeature.Wish.MuteThread)
        idle(200)
        assertTrue(history.state.mutePeriodVisible)
        history.accept(TrackingHistoryFeature.Wish.ChangeMutePeriod(MutePeriodType.Forever))
        idle()
        assertTrue(history.state.isThreadMuted)
    }

    @Test
    fun `a web form opens with its chart and responses, a response's status changes and a contact is linked`() {
        val forms = WebformsFeature(WebformsFeature.State(assignedForCurrentUser = false), koin.get())
        idle()
        val form = forms.state.webforms.single()
        call("POST", "forms/${form.formId}", """{"first name":"Cid","last name":"Moe","email":"cid@example.com","message":"Call me"}""", auth = false)

        val details = WebformDetailsFeature(
            WebformDetailsFeature.State(webform = form),
            koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get()
        )
        idle()
        assertEquals(1, details.state.reports.sumOf { it.count })
        val response = details.state.responses.single()
        assertEquals("new", response.status)

        val users: List<UserEntity> = emptyList()
        val respond = WebformRespondDetailsFeature(
            WebformRespondDetailsFeature.State(webform = form, respond = response, users = users),
            koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get()
        )
        idle()
        respond.accept(WebformRespondDetailsFeature.Wish.ChangeStatus("done"))
        idle()
        assertEquals("done", respond.state.respond.status)
        assertTrue(call("GET", "api/v1/webforms/${form.formId}/responses/${response.responseId}").contains("\"status\":\"done\""))

        val cid = newContact("Cid", "cid@example.com")
        respond.accept(WebformRespondDetailsFeature.Wish.LinkContact(
            com.prilelin.client.domain.entities.ContactEntity(id = cid.id!!, name = cid.name)))
        idle()
        assertEquals(cid.id, respond.state.respond.linkedContact?.id)
        assertTrue(call("GET", "api/v1/webforms/${form.formId}/responses/${response.responseId}").contains(cid.id!!))
    }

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
        val threadRoot = threadScreen.findViewById<android.view.View>(com.prilelin.client.common.R.id.recyclerview_threaddetails_messages).rootView
        assertEquals("Hello Bob", threadRoot.findViewById<TextView>(com.prilelin.client.common.R.id.textview_threaddetails_subject).text.toString())
        threadRoot.findViewById<android.view.View>(com.prilelin.client.common.R.id.imageview_threaddetails_important_icon).performClick()
        idle()
        assertTrue(call("GET", "api/v1/messages/$messageId").contains("is_starred"))

        val messageScreen = host(MessageDetailsFragment.newInstance(messageId, null, null, null))
        assertEquals("Hello Bob", messageScreen.findViewById<TextView>(com.prilelin.client.common.R.id.textview_messagedetails_subject).text.toString())
        messageScreen.findViewById<android.view.View>(com.prilelin.client.common.R.id.imageview_messagedetails_important_icon).performClick()
        idle()
        assertFalse(call("GET", "api/v1/messages/$messageId").contains("is_starred"))

    }
}
