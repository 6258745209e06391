package com.prilelin.client.features.addeditcontact

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.prilelin.client.JobsTestSetup
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.AddContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateContactSharedEvent
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.EmailValidationError
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageBindings
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageFeature
import com.prilelin.client.features.addeditcontact.datapage.ContactDataPageBundle
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner

/**
 * The contact form's job: the form (AddEditContactFeature) and the page of its first tab
 * (AddEditContactDataPageFeature), joined by their bindings through the shared feature as on the
 * screen, create a contact on the stand-in server and then edit it.
 */
@RunWith(RobolectricTestRunner::class)
class AddEditContactJobsTest : JobsTestSetup() {

    private val formEventId = "event_id:to_add_edit_contact"
    private val callerEventId = "event_id:caller"

    private val owner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        override val lifecycle: Lifecycle get() = registry
    }

    /** The form and its first tab's page, wired as AddEditContactModule and the pager wire them. */
    private fun openForm(screenType: ScreenType, contact: ContactEntity?): Pair<AddEditContactFeature, AddEditContactDataPageFeature> {
        val shared = koin.get<SharedFeature>()
        val form = koin.get<AddEditContactFeature> { parametersOf(screenType, AddEditContactBundle(ContactType.Person, null, contact, null, null, null, emptyList())) }
        AddEditContactBindings(owner, form, shared, formEventId, callerEventId, koin.get(), koin.get())
        idle()
        val tab = form.state.tabs.first { it.tabId == form.state.selectedTabId }
        val page = koin.get<AddEditContactDataPageFeature> {
            parametersOf(screenType, ContactDataPageBundle(ContactType.Person, form.state.contact, tab, form.state.users, form.state.socialProfileAvatars, form.state.photoPath))
        }
        AddEditContactDataPageBindings(owner, page, shared, formEventId)
        return form to page
    }

    private fun AddEditContactDataPageFeature.type(fieldName: String, value: String) {
        accept(AddEditContactDataPageFeature.Wish.ChangeTextField(state.fields.first { it.name == fieldName }.fieldId, value))
        idle(200)
    }

    @Test
    fun `a new contact is checked and created from the form's page, then edited`() {
        owner.registry.currentState = Lifecycle.State.CREATED
        val results = mutableListOf<Any>()
        subscriptions += Observable.wrap(koin.get<SharedFeature>().sharedEvents).filter { it.eventId == callerEventId }.subscribe { results += it }

        val (form, page) = openForm(ScreenType.Add, null)
        val formNews = newsOf(form.news)
        // An empty form is refused by the server; a malformed e-mail by the form itself.
        form.accept(AddEditContactFeature.Wish.SaveContact)
        idle()
        assertTrue(form.state.error is AppError)
        page.type("first name", "Eve")
        page.type("last name", "Moss")
        page.type("email", "eve@moss")
        form.accept(AddEditContactFeature.Wish.SaveContact)
        idle()
        assertTrue(form.state.error is EmailValidationError)
        page.type("email", "eve@moss.io")
        form.accept(AddEditContactFeature.Wish.SaveContact)
        idle()
        val created = formNews.filterIsInstance<AddEditContactFeature.News.ContactCreated>().single().contact
        assertEquals("Eve Moss", created.fullName)
        assertEquals(created.id, results.filterIsInstance<AddContactSharedEvent>().single().contact.id)
        assertTrue(navigation.contains(AddEditContactNavigationEvent.ContactSaved))
        assertTrue(call("GET", "api/v1/contact/${created.id}").contains("eve@moss.io"))

        val (editForm, editPage) = openForm(ScreenType.Edit, created)
        val editNews = newsOf(editForm.news)
        assertEquals(listOf("Eve"), editPage.state.fields.first { it.name == "first name" }.value)
        editPage.type("first name", "Eva")
        editPage.type("phone", "+1 555 0199")
        editForm.accept(AddEditContactFeature.Wish.SaveContact)
        idle()
        assertEquals("Eva Moss", editNews.filterIsInstance<AddEditContactFeature.News.ContactUpdated>().single().contact.fullName)
        assertTrue(results.any { it is UpdateContactSharedEvent && it.contact.id == created.id })
        val stored = call("GET", "api/v1/contact/${created.id}")
        assertTrue(stored, stored.contains("\"Eva\"") && stored.contains("+1 555 0199") && stored.contains("eve@moss.io") && !stored.contains("\"Eve\""))
    }
}
