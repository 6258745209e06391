/*
 * Drives the contact form end to end and checks its results. The person and company tests host
 * AddEditContactFragment alone in a bare activity, type into inputs found by their hints, and save
 * through the toolbar's menu item. They then check the shared events the form sends, the
 * navigation it asks for, and what the server stores. The profile tests start MainActivity through
 * FromLauncher, reach the form from a contact's options sheet, and type as a user would, advancing
 * frames between steps. Shared events are collected from SharedFeature, filtered on the event id
 * passed to newInstance, so each test subscribes before its first save.
 */
package com.prilelin.client.features.addeditcontact

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.prilelin.client.JobsTestSetup
import com.prilelin.client.common.R
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.AddContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateContactSharedEvent
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.features.companycontacts.CompanyContactsFragment
import com.prilelin.client.features.addeditcontact.FromLauncher.all
import com.prilelin.client.features.addeditcontact.FromLauncher.await
import com.prilelin.client.AppRun.frames
import com.prilelin.client.features.addeditcontact.FromLauncher.openContact
import com.prilelin.client.features.addeditcontact.FromLauncher.screen
import com.prilelin.client.features.addeditcontact.FromLauncher.sheetRow
import com.prilelin.client.features.addeditcontact.FromLauncher.withText
import com.google.gson.JsonParser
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
 * is refused with the form's error. From the launcher, a contact's profile opens the form on its
 * values, each row with its own.
 */
@RunWith(RobolectricTestRunner::class)
class AddEditContactJobsTest : JobsTestSetup() {

    /**
     * Lists the view and every descendant depth first, each parent before its children. For
     * example, a root holding two leaf views gives [root, first, second]. Inputs and labels are
     * found here however deeply the form nests them.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** Opens the form and returns its root and a way to type into the input showing [hint]. */
    private fun openForm(screenType: ScreenType, contact: ContactEntity?, contactType: ContactType = ContactType.Person): Pair<View, (String, String) -> Unit> {
        // The theme is set on the activity before setup() runs its lifecycle, so the fragment's
        // views inflate against that theme.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(R.style.AppThemeBase) }.setup().get()
        // The last argument is the event id that the tests filter shared events on. The contact is
        // null for a new one and the created entity for an edit. The remaining nulls and the empty
        // list leave the form's other inputs unset.
        val screen = AddEditContactFragment.newInstance(screenType, contactType, null, contact, null, null, null, emptyList(), "event_id:caller")
        // commitNow attaches the fragment at once, so its view exists when idle() runs and when
        // the root is searched.
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, screen).commitNow()
        idle()
        val root = activity.findViewById<View>(android.R.id.content)
        return root to { hint, text ->
            views(root).filterIsInstance<EditText>().first { it.hint?.toString() == hint }.setText(text)
            // Lets the text change reach the form before the next step, which is often a save.
            idle()
        }
    }

    private fun save(root: View) {
        // Runs the save item's action by its id, as a tap on it would, without needing it to be
        // shown on the bar.
        root.findViewById<Toolbar>(R.id.toolbar_addeditcontact).menu.performIdentifierAction(R.id.menuitem_save, 0)
        idle()
    }

    /**
     * EditText is a TextView, so typed values are listed along with labels, headings and error
     * messages.
     */
    private fun texts(root: View) = views(root).filterIsInstance<TextView>().map { it.text.toString() }

    @Test
    fun `a person typed into the form is created, then opened again and edited`() {
        val results = mutableListOf<Any>()
        // Collects only this form's shared events, by the id given to newInstance. Later
        // assertions call single() on them, so exactly one event of each kind must arrive.
        subscriptions += Observable.wrap(koin.get<SharedFeature>().sharedEvents).filter { it.eventId == "event_id:caller" }.subscribe { results += it }

        val (form, type) = openForm(ScreenType.Add, null)
        // The message argument lists every text on the form, so a failure shows what was there
        // instead.
        assertTrue(texts(form).toString(), texts(form).containsAll(listOf("New contact info", "Personal Info")))
        // The form has no check of its own for a name: an empty form is refused by the server.
        save(form)
        assertTrue(texts(form).toString(), "Please fill in at least one field." in texts(form))
        // The refusal left nothing stored: the server still counts no contacts.
        assertTrue(call("GET", "api/v1/contacts").contains("\"total\":0"))
        type("First name", "Zoe")
        type("Last name", "Park")
        save(form)
        // single() fails if the save sent no AddContactSharedEvent or sent more than one.
        val created = results.filterIsInstance<AddContactSharedEvent>().single().contact
        assertEquals("Zoe Park", created.fullName)
        assertTrue(navigation.contains(AddEditContactNavigationEvent.ContactSaved))
        val stored = call("GET", "api/v1/contact/${created.id}")
        // With no job typed, no employment field is stored.
        assertTrue(stored, stored.contains("\"Zoe\"") && stored.contains("\"Park\"") && !stored.contains("contact employment"))

        // The edit form opens in a fresh activity on the entity the first save returned, so its id
        // addresses the same stored contact.
        val (editForm, retype) = openForm(ScreenType.Edit, created)
        assertTrue(texts(editForm).containsAll(listOf("Edit contact info", "Zoe", "Park")))
        retype("First name", "Zoya")
        save(editForm)
        assertEquals("Zoya Park", results.filterIsInstance<UpdateContactSharedEvent>().single().contact.fullName)
        val edited = call("GET", "api/v1/contact/${created.id}")
        // The old first name must be gone, not kept next to the new one.
        assertTrue(edited, edited.contains("\"Zoya\"") && edited.contains("\"Park\"") && !edited.contains("\"Zoe\""))
    }

    @Test
    @Config(qualifiers = "h3000dp") // tall enough for the e-mail inputs to be laid out
    fun `a company typed into the form is created, and an invalid e-mail shows the form's error`() {
        val results = mutableListOf<Any>()
        subscriptions += Observable.wrap(koin.get<SharedFeature>().sharedEvents).filter { it.eventId == "event_id:caller" }.subscribe { results += it }

        val (form, type) = openForm(ScreenType.Add, null, ContactType.Company)
        type("Company name", "Acme")
        // An invalid address is typed into the e-mail input, which the tall screen qualifier
        // brings into the layout.
        type("Work Email", "not-an-email")
        save(form)
        assertTrue(texts(form).toString(), "Invalid email" in texts(form))
        // The refusal comes from the form itself: no shared event was sent and the server stores
        // nothing. This is unlike the empty person form, which reached the server.
        assertTrue(results.isEmpty() && call("GET", "api/v1/contacts").contains("\"total\":0"))
        type("Work Email", "info@acme.com")
        save(form)
        val created = results.filterIsInstance<AddContactSharedEvent>().single().contact
        val stored = call("GET", "api/v1/contact/${created.id}")
        // The stored record keeps the company type, the name and the corrected address.
        assertTrue(stored, stored.contains("\"record_type\":\"company\"") && stored.contains("\"Acme\"") && stored.contains("info@acme.com"))
    }

    @Test
    @Config(qualifiers = "h6000dp") // tall enough for the whole form to be laid out
    fun `from the profile, the edit form changes the mobile phone and keeps the work one, and stores a title and a postcode`() {
        // Seeds a person with two phones and two e-mails, each with its own modifier. The new id
        // is read from the top-level "id" of the response.
        val id = JsonParser.parseString(call("POST", "api/v1/contact", """{"record_type":"person","fields":{"first name":[{"value":"Bob","modifier":""}],
            "last name":[{"value":"Stone","modifier":""}],"phone":[{"value":"555 0101","modifier":"mobile"},{"value":"555 0202","modifier":"work"}],
            "email":[{"value":"bob@stone.io","modifier":"work"},{"value":"bob@home.io","modifier":"personal"}]}}""")).asJsonObject.get("id").asString
        val app = FromLauncher.launch()
        val profile = app.openContact("Bob Stone").requireView()
        // The options button on the profile opens a list sheet, whose "Edit contact" row opens the
        // form.
        profile.all().first { it.id == R.id.menuitem_more_options }.performClick()
        app.sheetRow("tag:options_menu", "Edit contact").performClick()
        val form = app.await<AddEditContactFragment>().requireView()

        // Each phone and e-mail row shows its own value, once.
        val inputs = { form.all().filterIsInstance<EditText>().filter { it.isShown }.map { it.text.toString() } }
        // Waits, up to 10,000 ms of frames, until the first phone's value shows, so the rows are
        // laid out before they are read.
        form.withText("555 0101")
        // Keeps the phone and e-mail values and sorts them, so row order does not matter. Each
        // value is expected exactly once, so a duplicated row would lengthen the list and fail.
        assertEquals(listOf("555 0101", "555 0202", "bob@home.io", "bob@stone.io"), inputs().filter { it.startsWith("555") || it.startsWith("bob@") }.sorted())
        // The first phone is the primary one, and its row says so.
        assertTrue(generateSequence(form.withText("555 0101")) { it.parent as? View }.first { it.parent is RecyclerView }.all()
            .any { it is TextView && it.isShown && it.text.toString() == "Primary" })
        // Each employment and address input says what it takes: a hint while empty, a label above it once filled.
        fun view(id: Int) = form.all().first { it.id == id } as TextView
        val (company, title) = R.id.autocompletetextview_itemcompanycontactdatafield_company_value to R.id.edittext_itemcompanycontactdatafield_title_value
        val (city, zip) = R.id.edittext_itemaddresscontactdatafield_city_value to R.id.edittext_itemaddresscontactdatafield_zip_value
        // The hints are read while every employment and address input is still empty.
        assertEquals(listOf("Company", "Title", "Street", "City", "State", "ZIP"), listOf(company, title, R.id.edittext_itemaddresscontactdatafield_street_value,
            city, R.id.edittext_itemaddresscontactdatafield_state_value, zip).map { "${view(it).hint}" })
        assertTrue(view(R.id.textview_itemaddresscontactdatafield_country_label).run { isShown && text.toString() == "Country" })
        // Typed as a quick user does: a tap on the input, then the text, the next input soon after.
        fun type(text: String, into: EditText) { into.requestFocus(); into.setText(text); frames(100) }
        type("555 0303", form.withText("555 0101") as EditText)
        type("Acme", form.all().first { it.id == R.id.autocompletetextview_itemcompanycontactdatafield_company_value } as EditText)
        type("CTO", form.all().first { it.id == R.id.edittext_itemcompanycontactdatafield_title_value } as EditText)
        type("Oslo", form.all().first { it.id == R.id.edittext_itemaddresscontactdatafield_city_value } as EditText)
        type("0150", form.all().first { it.id == R.id.edittext_itemaddresscontactdatafield_zip_value } as EditText)
        // Gives the filled inputs time to move their hints up into labels before the labels are
        // read.
        frames(800)
        // Only labels of filled inputs are listed, and each must be shown. A hidden one drops out
        // of the list and fails the comparison.
        assertEquals(listOf("Company", "Title", "City", "ZIP"), listOf(R.id.textview_itemcompanycontactdatafield_company_label, R.id.textview_itemcompanycontactdatafield_title_label,
            R.id.textview_itemaddresscontactdatafield_city_label, R.id.textview_itemaddresscontactdatafield_zip_label).map(::view).filter { it.isShown }.map { it.text.toString() })
        form.findViewById<Toolbar>(R.id.toolbar_addeditcontact).menu.performIdentifierAction(R.id.menuitem_save, 0)
        // Runs frames for up to 3,000 ms until the form is no longer on top, that is, until the
        // save has closed it.
        frames(3_000) { app.screen() !is AddEditContactFragment }

        // The stored contact's fields sit under resources[0].fields in the server's answer.
        val fields = JsonParser.parseString(call("GET", "api/v1/contact/$id")).asJsonObject.getAsJsonArray("resources")[0].asJsonObject.getAsJsonObject("fields")
        // Checks how many values each field has, two for phone and e-mail and one otherwise, then
        // maps each value to a pair of its modifier and its value. An added or lost entry fails
        // here.
        fun values(name: String) = fields.getAsJsonArray(name).also { assertEquals(fields.toString(), it.size(), if (name == "phone" || name == "email") 2 else 1) }.map { it.asJsonObject.let { f -> f.get("modifier").asString to f.get("value").asString } }
        // The mobile number is replaced while the work number keeps its value.
        assertEquals(setOf("mobile" to "555 0303", "work" to "555 0202"), values("phone").toSet())
        assertEquals(setOf("work" to "bob@stone.io", "personal" to "bob@home.io"), values("email").toSet())
        // The employment value is itself a JSON string, so the title is matched as text inside it.
        assertTrue(values("contact employment").toString(), values("contact employment").single().second.contains("\"title\":\"CTO\""))
        assertTrue(values("address").toString(), values("address").single().second.contains("\"zip\":\"0150\""))
    }

    @Test
    @Config(qualifiers = "h6000dp") // tall enough for the whole form to be laid out
    fun `a present job saved on the edit form shows in the profile's header and on the company's linked contacts`() {
        // The person is seeded with no job, so the profile first offers to add one.
        call("POST", "api/v1/contact", """{"record_type":"person","fields":{"first name":[{"value":"Ada","modifier":""}],"last name":[{"value":"Quell","modifier":""}]}}""")
        val app = FromLauncher.launch()
        val profile = app.openContact("Ada Quell").requireView()
        profile.withText("Add company or title")
        profile.all().first { it.id == R.id.menuitem_more_options }.performClick()
        app.sheetRow("tag:options_menu", "Edit contact").performClick()
        val form = app.await<AddEditContactFragment>().requireView()
        fun type(text: String, id: Int) { (form.all().first { it.id == id } as EditText).apply { requestFocus(); setText(text) }; frames(100) }
        type("Hollin Cartography", R.id.autocompletetextview_itemcompanycontactdatafield_company_value)
        type("Surveyor", R.id.edittext_itemcompanycontactdatafield_title_value)
        // Tapping the period's value opens the date range dialog.
        form.all().first { it.id == R.id.textview_itemcompanycontactdatafield_period_value }.performClick()
        // Collects fragments from every child manager, depth first, because the dialog is not
        // looked up in the activity's top-level manager alone.
        fun fragments(f: FragmentManager): List<Fragment> = f.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }
        // Waits up to 5,000 ms until the dialog tagged "DateRangeDialogFragment" has a view, so
        // its controls can be tapped.
        frames(5_000) { fragments(app.get().supportFragmentManager).any { it.tag == "DateRangeDialogFragment" && it.view != null } }
        val period = fragments(app.get().supportFragmentManager).first { it.tag == "DateRangeDialogFragment" }.requireView()
        period.findViewById<View>(R.id.textview_daterange_no_dates_present).performClick()
        period.findViewById<View>(R.id.textview_daterange_ok).performClick()
        // The form must show the chosen period's text before saving, which confirms the dialog's
        // choice reached it.
        form.withText(app.get().getString(R.string.no_dates_pres))
        frames(800)
        form.findViewById<Toolbar>(R.id.toolbar_addeditcontact).menu.performIdentifierAction(R.id.menuitem_save, 0)
        // Runs frames until the save has closed the form.
        frames(3_000) { app.screen() !is AddEditContactFragment }

        // The header of the profile on top: the person's reads their job, the company's its linked contacts.
        fun header() = app.screen()?.view?.all()?.firstOrNull { it.id == R.id.textview_itemcontactpersonalinfo_title } as TextView?
        assertTrue(frames { header()?.text.toString() == "Surveyor at Hollin Cartography" })
        // Tapping the person's header opens the company's profile, whose header counts its linked
        // contacts.
        header()!!.performClick()
        assertTrue(frames { header()?.text.toString() == "1 linked contact" })
        header()!!.performClick()
        // The company's linked contacts list the person by the same job line.
        app.await<CompanyContactsFragment>().requireView().withText("Surveyor at Hollin Cartography")
    }
}
