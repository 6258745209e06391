package com.prilelin.client.features.addeditcontact

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.prilelin.client.JobsTestSetup
import com.prilelin.client.common.R
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.AddContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateContactSharedEvent
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.ScreenType
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The contact form's job on its screen (AddEditContactFragment and the pages of its tabs, through
 * their modules, bindings and views, with AddEditContactFeature and AddEditContactDataPageFeature
 * from the app's own FeaturesModule) against the stand-in server: a person is typed in and
 * created, then opened again and edited; a company is typed in and created, and an invalid e-mail
 * is refused with the form's error.
 */
@RunWith(RobolectricTestRunner::class)
class AddEditContactJobsTest : JobsTestSetup() {

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** Opens the form and returns its root and a way to type into the input showing [hint]. */
    private fun openForm(screenType: ScreenType, contact: ContactEntity?, contactType: ContactType = ContactType.Person): Pair<View, (String, String) -> Unit> {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(R.style.AppThemeBase) }.setup().get()
        val screen = AddEditContactFragment.newInstance(screenType, contactType, null, contact, null, null, null, emptyList(), "event_id:caller")
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, screen).commitNow()
        idle()
        val root = activity.findViewById<View>(android.R.id.content)
        return root to { hint, text ->
            views(root).filterIsInstance<EditText>().first { it.hint?.toString() == hint }.setText(text)
            idle()
        }
    }

    private fun save(root: View) {
        root.findViewById<Toolbar>(R.id.toolbar_addeditcontact).menu.performIdentifierAction(R.id.menuitem_save, 0)
        idle()
    }

    private fun texts(root: View) = views(root).filterIsInstance<TextView>().map { it.text.toString() }

    @Test
    fun `a person typed into the form is created, then opened again and edited`() {
        val results = mutableListOf<Any>()
        subscriptions += Observable.wrap(koin.get<SharedFeature>().sharedEvents).filter { it.eventId == "event_id:caller" }.subscribe { results += it }

        val (form, type) = openForm(ScreenType.Add, null)
        assertTrue(texts(form).toString(), texts(form).containsAll(listOf("New contact info", "Personal Info")))
        // The form has no check of its own for a name: an empty form is refused by the server.
        save(form)
        assertTrue(texts(form).toString(), "Please fill in at least one field." in texts(form))
        assertTrue(call("GET", "api/v1/contacts").contains("\"total\":0"))
        type("First name", "Zoe")
        type("Last name", "Park")
        save(form)
        val created = results.filterIsInstance<AddContactSharedEvent>().single().contact
        assertEquals("Zoe Park", created.fullName)
        assertTrue(navigation.contains(AddEditContactNavigationEvent.ContactSaved))
        val stored = call("GET", "api/v1/contact/${created.id}")
        assertTrue(stored, stored.contains("\"Zoe\"") && stored.contains("\"Park\"") && !stored.contains("contact employment"))

        val (editForm, retype) = openForm(ScreenType.Edit, created)
        assertTrue(texts(editForm).containsAll(listOf("Edit contact info", "Zoe", "Park")))
        retype("First name", "Zoya")
        save(editForm)
        assertEquals("Zoya Park", results.filterIsInstance<UpdateContactSharedEvent>().single().contact.fullName)
        val edited = call("GET", "api/v1/contact/${created.id}")
        assertTrue(edited, edited.contains("\"Zoya\"") && edited.contains("\"Park\"") && !edited.contains("\"Zoe\""))
    }

    @Test
    @Config(qualifiers = "h3000dp") // tall enough for the e-mail inputs to be laid out
    fun `a company typed into the form is created, and an invalid e-mail shows the form's error`() {
        val results = mutableListOf<Any>()
        subscriptions += Observable.wrap(koin.get<SharedFeature>().sharedEvents).filter { it.eventId == "event_id:caller" }.subscribe { results += it }

        val (form, type) = openForm(ScreenType.Add, null, ContactType.Company)
        type("Company name", "Acme")
        type("Work Email", "not-an-email")
        save(form)
        assertTrue(texts(form).toString(), "Invalid email" in texts(form))
        assertTrue(results.isEmpty() && call("GET", "api/v1/contacts").contains("\"total\":0"))
        type("Work Email", "info@acme.com")
        save(form)
        val created = results.filterIsInstance<AddContactSharedEvent>().single().contact
        val stored = call("GET", "api/v1/contact/${created.id}")
        assertTrue(stored, stored.contains("\"record_type\":\"company\"") && stored.contains("\"Acme\"") && stored.contains("info@acme.com"))
    }
}
