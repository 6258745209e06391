/*
 * Tests the contacts features end to end against a server answered in-process through `call`. Most
 * tests build a feature from Koin, send it Wishes, advance time with `idle`, then check its state,
 * its News and what the server stored. The tests marked as starting from the launcher instead
 * start `MainActivity`, tap through real views and advance the main looper with `frames` until a
 * condition holds. Each test first creates its data with POST calls, then opens the feature that
 * reads that data. News from every feature subscribed here is collected into the shared `news`
 * list, and later steps read it back as each feature's output.
 */
package com.prilelin.client.features.contacts

import android.content.ContentValues
import android.app.Activity
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.prilelin.client.AppRun
import com.prilelin.client.AppRun.frames
import com.prilelin.client.AppRun.clickRow
import com.prilelin.client.AppRun.texts
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.domain.entities.NimbleNavigationItem
import com.prilelin.client.features.contact.ContactFragment
import com.prilelin.client.features.onboarding.OnboardingFragment
import com.prilelin.client.main.MainActivity
import com.prilelin.client.navigation.MainCoordinator
import com.prilelin.client.navigation.NimbleRouter
import com.prilelin.client.navigation.NimbleScreen
import com.prilelin.client.features.notifications.NotificationsFragment
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import android.content.Intent
import android.provider.ContactsContract
import androidx.activity.result.ActivityResultRegistryOwner
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import com.google.gson.JsonParser
import com.prilelin.client.JobsTestSetup
import com.prilelin.client.common.R
import com.prilelin.client.domain.datetime.getCurrentIsoDateTime
import com.prilelin.client.domain.datetime.getIsoDateTime
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.ContactTabEntity
import com.prilelin.client.domain.entities.ContactsFilterCategory
import com.prilelin.client.domain.entities.ContactsFilterEntity
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.RemindPeriodType
import com.prilelin.client.domain.entities.SelectionType
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.errors.CallPhonePermissionRequiredError
import com.prilelin.client.domain.errors.ContactAlreadyAddedError
import com.prilelin.client.domain.errors.MaxItemCountSelectedError
import com.prilelin.client.domain.errors.ValidationError
import com.prilelin.client.features.addedittags.AddEditTagsFeature
import com.prilelin.client.features.choosecontacts.ChooseContactsFeature
import com.prilelin.client.features.choosegroups.ChooseGroupsFeature
import com.prilelin.client.features.choosetags.ChooseTagsFeature
import com.prilelin.client.features.chooseusers.ChooseUsersFeature
import com.prilelin.client.features.companycontacts.CompanyContactsFeature
import com.prilelin.client.features.companyinfo.CompanyInfoFeature
import com.prilelin.client.features.contact.ContactFeature
import com.prilelin.client.features.addeditcontact.FromLauncher
import com.prilelin.client.features.addeditcontact.FromLauncher.all
import com.prilelin.client.features.addeditcontact.FromLauncher.await
import com.prilelin.client.features.addeditcontact.FromLauncher.sheetRow
import com.prilelin.client.features.contactbio.ContactBioFragment
import com.prilelin.client.features.contactbio.ContactBioNavigationEvent
import com.prilelin.client.features.contactdatafields.ContactDataFieldsFeature
import com.prilelin.client.features.contactdatafields.datapage.ContactDataPageFragment
import com.prilelin.client.features.contactprivacy.ContactPrivacyFeature
import com.prilelin.client.features.contactreminder.ContactReminderFeature
import com.prilelin.client.features.contacts.filter.categories.ContactsCategoriesFeature
import com.prilelin.client.features.contacts.filter.savedsearches.ContactsSavedSearchesFeature
import com.prilelin.client.features.contacts.filter.workflows.ContactsWorkflowsFeature
import com.prilelin.client.features.files.FilesFeature
import com.prilelin.client.features.files.FilesFragment
import com.prilelin.client.features.liveprofile.LiveProfileFeature
import com.prilelin.client.features.liveprofile.LiveProfileFragment
import com.prilelin.client.worker.donwloads.DownloadFileWorker
import io.reactivex.Observable
import java.io.File
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The contacts jobs, each through its feature and the app's use cases (from useCasesModule),
 * repositories and Retrofit API against the stand-in server in-process.
 */
@RunWith(RobolectricTestRunner::class)
class ContactsJobsTest : JobsTestSetup() {

    /**
     * Posts the contact and returns the new id. The reply may hold the contact as the first
     * element of a `resources` array or as the top-level object; both shapes are accepted. If
     * neither holds an `id`, `get("id")` is null and `asString` throws, so the test fails at
     * creation rather than later.
     */
    private fun newContact(body: String): String {
        val created = JsonParser.parseString(call("POST", "api/v1/contact", body)).asJsonObject
        return (created.get("resources")?.asJsonArray?.get(0)?.asJsonObject ?: created).get("id").asString
    }

    /**
     * Builds a person with one first-name value and one last-name value, each with an empty
     * modifier. The names are placed into the JSON unescaped, so a name containing a quote would
     * produce invalid JSON.
     */
    private fun person(first: String, last: String) = newContact(
        """{"record_type":"person","fields":{"first name":[{"value":"$first","modifier":""}],"last name":[{"value":"$last","modifier":""}]}}"""
    )

    /**
     * Builds a company contact whose only field is a single company-name value. The name is
     * inserted unescaped, as in `person`.
     */
    private fun company(name: String) = newContact(
        """{"record_type":"company","fields":{"company name":[{"value":"$name","modifier":""}]}}"""
    )

    /**
     * Creates the list feature from an empty State and eight dependencies that Koin resolves by
     * type. Its News is routed into the shared `news` list, and the subscription is kept in
     * `subscriptions` with the other subscriptions.
     */
    private fun contactsFeature() = ContactsFeature(
        ContactsFeature.State(),
        koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get()
    ).also { feature -> subscriptions += Observable.wrap(feature.news).subscribe { news += it } }

    /** The profile as contactModule asks for it: contact id, whether to offer its duplicates, workflow id. */
    private fun profile(contactId: String, showDuplicates: Boolean = false): ContactFeature =
        koin.get<ContactFeature> { parametersOf(contactId, showDuplicates, null) }
            .also { feature -> subscriptions += Observable.wrap(feature.news).subscribe { news += it } }
            .also { it.accept(ContactFeature.Wish.OpenScreen); idle(1200) }

    /** Runs the main looper frame by frame (16 ms of clock each) for [ms] or until [done] holds. */
    private fun View.find(text: String): TextView? =
        if (this is TextView && this.text.toString() == text && isShown) this
        else if (this is android.view.ViewGroup) (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else null

    /** Waits for the shown view with [text] under this view and taps it, or the row that holds it. */
    private fun View.tap(text: String) {
        // `frames` only reports whether its condition held, so the matching view is captured here
        // from inside the condition.
        var found: View? = null
        // On time-out the error message lists every visible non-blank text. This shows what the
        // screen held in place of the wanted label.
        if (!frames { find(text).also { found = it } != null }) throw AssertionError("no \"$text\" in ${texts().filter { it.isNotBlank() }}")
        // A label inside a row usually has no click listener of its own. The loop therefore climbs
        // to the nearest ancestor that has one. If no ancestor has a listener, the top-most View
        // ancestor is clicked instead.
        while (!found!!.hasOnClickListeners() && found!!.parent is View) found = found!!.parent as View
        found!!.performClick()
    }

    /** The view of the profile's sheet or dialog with this tag, once shown. */
    private fun Fragment.sheet(tag: String): View {
        // The result of `frames` is ignored here. If the sheet never shows, the `!!` on the next
        // line throws instead of failing with a message.
        frames { childFragmentManager.findFragmentByTag(tag)?.view?.isShown == true }
        return childFragmentManager.findFragmentByTag(tag)!!.requireView()
    }

    /**
     * Reads the contact back from the server and returns the first element of its `resources`
     * array. A missing contact makes the indexing throw.
     */
    private fun stored(contactId: String) =
        JsonParser.parseString(call("GET", "api/v1/contact/$contactId")).asJsonObject.getAsJsonArray("resources")[0].asJsonObject

    /**
     * The app started from the launcher with the app's own navigation, on the Contacts tab, and the
     * profile of the contact named [name] opened from its row; the profile lays out on every frame,
     * so from there the clock runs frame by frame.
     */
    private fun openProfile(name: String): ContactFragment {
        // Routes the `Coordinator` to the app's `MainCoordinator`. Screens opened from features
        // then navigate the real activity. The binding is loaded before the launch so that
        // anything created during the launch resolves to it.
        loadKoinModules(module { single<Coordinator> { get<MainCoordinator>() } })
        val app: ActivityController<MainActivity> = AppRun.launchToAgenda()
        // Switches to the Contacts tab by running the bottom navigation's menu action, as a tap on
        // the tab would.
        app.get().findViewById<BottomNavigationView>(R.id.navigation).menu.performIdentifierAction(NimbleNavigationItem.Contacts.id, 0)
        // With the Choreographer paused, frame callbacks run only as `frames` advances the clock.
        // Each wait below therefore moves time forward explicitly.
        ShadowChoreographer.setPaused(true)
        var list: RecyclerView? = null
        // Waits until the contacts list exists and one of its rows shows the name, keeping the
        // list so its row can be tapped.
        frames { app.get().findViewById<RecyclerView?>(R.id.recyclerview_contacts).also { list = it }?.find(name) != null }
        list!!.tap(name)
        // The profile counts as open only once the container holds a `ContactFragment` whose view
        // shows the same name.
        frames { (app.get().supportFragmentManager.findFragmentById(R.id.container) as? ContactFragment)?.view?.find(name) != null }
        // This cast is not a safe cast: if the wait above timed out without a profile, it throws a
        // ClassCastException.
        return app.get().supportFragmentManager.findFragmentById(R.id.container) as ContactFragment
    }

    /**
     * The `h3000dp` qualifier gives a very tall screen, so more of the profile is laid out at once
     * for `find` and `tap` to reach.
     */
    @Test
    @Config(qualifiers = "h3000dp")
    fun `from the launcher, the profile's photo sheet uploads a picture from the gallery and removes it, and uploads one whose name holds its folder`() {
        // The contact must exist before launch so the list loaded on the Contacts tab includes its
        // row.
        val bobId = person("Bob", "Stone")
        val profile = openProfile("Bob Stone")
        profile.requireView().findViewById<View>(R.id.imageview_contact_avatar).performClick()
        profile.sheet("tag:change_photo_menu").tap("Upload photo")
        val activity = profile.requireActivity()
        // Writes a few raw bytes to a cache file. This file is the picture the gallery hands back.
        val picked = File(activity.cacheDir, "bob.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)) }
        // The sheet's action starts an activity for a result. This waits up to 2000 ms for that
        // request to be recorded.
        frames(2_000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val gallery = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.action)
        // Answers the recorded request with RESULT_OK and a `file:` Uri, as a gallery pick would.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The upload is asynchronous, so the server is polled for up to 15 s. It must store an
        // `avatar_url` that is present and not JSON null.
        assertTrue(frames(15_000) { stored(bobId).get("avatar_url")?.takeIf { !it.isJsonNull } != null })

        // With no condition, `frames` just runs the clock for 1000 ms. This lets the profile
        // settle after the upload before the avatar is tapped again.
        frames(1_000)
        profile.requireView().findViewById<View>(R.id.imageview_contact_avatar).performClick()
        profile.sheet("tag:change_photo_menu").tap("Remove photo")
        // A removed photo may be stored either as JSON null or with the key absent. Both cases
        // count as removed, because the elvis operator yields true.
        assertTrue(frames { stored(bobId).get("avatar_url")?.isJsonNull ?: true })

        // A gallery item whose display name holds its folder is copied into the cache under its own name.
        val item = Uri.parse("content://media.example/images/7")
        // Makes the content resolver answer a query for this Uri with one row. That row has a
        // single display-name column whose value contains a folder part.
        shadowOf(activity.application.contentResolver).setCursor(item, RoboCursor().apply {
            setColumnNames(listOf(OpenableColumns.DISPLAY_NAME)); setResults(arrayOf(arrayOf<Any>("photos/a.png")))
        })
        // Registers the bytes returned when the Uri is opened. The stream can be read only once,
        // so only one upload can use it.
        shadowOf(activity.application.contentResolver).registerInputStream(item, byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10).inputStream())
        // Lets the profile settle after the removal before the sheet is opened again.
        frames(1_000)
        profile.requireView().findViewById<View>(R.id.imageview_contact_avatar).performClick()
        profile.sheet("tag:change_photo_menu").tap("Upload photo")
        frames(2_000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // This time the pick result carries the `content:` Uri registered above instead of a file
        // Uri.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(item))
        assertTrue(frames(15_000) { stored(bobId).get("avatar_url")?.takeIf { !it.isJsonNull } != null })
        // The display name `photos/a.png` ends up as the cache file `a.png`: only the part after
        // the last slash is kept.
        assertTrue(File(activity.cacheDir, "a.png").exists())
    }

    @Test
    @Config(qualifiers = "h3000dp")
    fun `from the launcher, the profile's lead source, status, type and rating are each picked and stored beside its smart summary`() {
        // The contact has a first name and a title but no last name, so its list row and profile
        // show just the first name.
        val bobId = newContact("""{"record_type":"person","fields":{"first name":[{"value":"Bob","modifier":""}],"title":[{"value":"CTO","modifier":""}]}}""")
        val profile = openProfile("Bob")
        // Each entry gives the chip to tap, the tag of the sheet it opens, and the stored field
        // name paired with the value to pick there.
        listOf(
            Triple(R.id.textview_itemcontacttopfields_source, "tag:lead_source_values", "lead source" to "Referral"),
            Triple(R.id.textview_itemcontacttopfields_status, "tag:lead_status_values", "lead status" to "Qualified"),
            Triple(R.id.textview_itemcontacttopfields_type, "tag:lead_type_values", "lead type" to "Warm"),
            Triple(R.id.textview_itemcontacttopfields_rating, "tag:lead_rating_values", "rating" to "4"),
        ).forEach { (chip, tag, field) ->
            profile.requireView().findViewById<View>(chip).performClick()
            // Picks the value by its label in the sheet that the chip opened.
            profile.sheet(tag).tap(field.second)
            // Checks the first stored value of that field on the server. The field name is the
            // assertion message, so a failure shows which field did not save.
            assertTrue(field.first, frames { stored(bobId).getAsJsonObject("fields").getAsJsonArray(field.first)?.get(0)?.asJsonObject?.get("value")?.asString == field.second })
            // The chip's text updates after the save, so it is polled for up to 2000 ms before
            // being compared.
            assertEquals(field.second, profile.requireView().findViewById<TextView>(chip).let { frames(2_000) { it.text == field.second }; it.text.toString() })
        }
        // Locates the "Experience" label and reads the summary text in the same parent. The
        // summary is expected to show the contact's title.
        assertEquals("CTO", (profile.requireView().find("Experience")!!.parent as View).findViewById<TextView>(R.id.textview_itemcontactsummary_summary_text).text.toString())
    }

    @Test
    @Config(qualifiers = "h3000dp")
    fun `from the launcher, the workflow card adds the contact to a workflow and its stage is changed`() {
        val bobId = person("Bob", "Stone")
        val profile = openProfile("Bob Stone")
        // Taps the workflow card's add action by its visible label.
        profile.requireView().tap("+ Add to workflow")
        // Picks the "Onboarding" pipeline, which this test does not create. It must already be
        // offered by the server.
        profile.sheet("tag:workflow_pipelines").tap("Onboarding")
        // Reads the stage name of the contact's only pipeline entry. `singleOrNull` gives null
        // when the contact is in no pipeline or in more than one, so the checks below then fail.
        fun stage() = stored(bobId).getAsJsonObject("stages_info").entrySet().singleOrNull()?.value?.asJsonObject?.get("stage_name")?.asString
        // A contact newly added to the pipeline is expected to start at the stage named "New".
        assertTrue(frames { stage() == "New" })
        // The stage chip shows the current stage name, so tapping "New" opens the stage picker.
        profile.requireView().tap("New")
        profile.sheet("tag:pipeline_stages").tap("Meeting")
        assertTrue(frames { stage() == "Meeting" })
    }

    @Test
    @Config(qualifiers = "h3000dp")
    fun `from the launcher, a company with two employees says it has 2 linked contacts`() {
        // Creates the company first. The people are then linked to it by name only.
        company("Acme")
        // The employment value is itself a JSON string naming the company, so it is escaped inside
        // the field's value.
        listOf("Bob", "Eve").forEach { first ->
            newContact("""{"record_type":"person","fields":{"first name":[{"value":"$first","modifier":""}],"contact employment":[{"value":"{\"company_name\":\"Acme\"}","modifier":""}]}}""")
        }
        val profile = openProfile("Acme")
        // On failure the message prints every text of the profile. The linked count is read from
        // visible text, not from state.
        assertTrue(profile.requireView().texts().toString(), frames { profile.requireView().find("2 linked contacts") != null })
    }

    @Test
    @Config(qualifiers = "h3000dp")
    fun `from the launcher, the profile's Send message shows its menu, whose e-mail entry opens the message form`() {
        // The person has a work e-mail address, so the e-mail entry of the message menu has an
        // address to use.
        newContact("""{"record_type":"person","fields":{"first name":[{"value":"Bob","modifier":""}],"email":[{"value":"bob@stone.io","modifier":"work"}]}}""")
        val profile = openProfile("Bob")
        // Opens the send-message menu from the profile's action of that label.
        profile.requireView().tap("Send message")
        profile.sheet("tag:send_message_menu").tap("Send email")
        val activity = profile.requireActivity() as MainActivity
        // The message form's class is checked by its simple name, since that class is not
        // referenced here.
        assertTrue(frames { activity.supportFragmentManager.findFragmentById(R.id.container)?.javaClass?.simpleName == "MessageWebFormFragment" })
    }

    /**
     * NATIVE graphics mode measures text for real. Without it, whether the title fits would not
     * reflect actual text widths.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun `from the launcher, a profile's header shows the contact's whole name`() {
        // Uses a long first and last name so that a narrow header would have to shorten the title.
        person("Bartholomew", "Quennell")
        // Opens the profile and keeps its collapsing toolbar, whose drawn title is checked below.
        val header = openProfile("Bartholomew Quennell").requireView().findViewById<CollapsingToolbarLayout>(R.id.collapsingtoolbar_contact)
        // What the header draws as its title, ellipsized when it has too little room (Material 1.4.0 keeps it there).
        val title = CollapsingToolbarLayout::class.java.getDeclaredField("collapsingTextHelper").apply { isAccessible = true }.get(header)
        // Holds the helper's field for the title text, which may differ from the text it was given
        // once shortened.
        val drawn = title.javaClass.getDeclaredField("textToDraw").apply { isAccessible = true }
        // Passes only if, within 2000 ms, the drawn title equals the full name, that is, it is not
        // shortened.
        assertTrue("the header draws \"${drawn.get(title)}\"", frames(2_000) { drawn.get(title)?.toString() == "Bartholomew Quennell" })
    }

    @Test
    fun `from the launcher, a card scan without the camera permission says that permission is required, on the contacts list and on More`() {
        // Routes `Coordinator` to the app's `MainCoordinator` before launch, as in `openProfile`.
        loadKoinModules(module { single<Coordinator> { get<MainCoordinator>() } })
        val app = AppRun.launchToAgenda()
        val camera = "Camera permission is required"
        // Collects the texts of every shown Material snackbar in the window. The camera message is
        // matched by text rather than by a view reference.
        fun snackbars() = app.get().window.decorView.all().filter { it.id == com.google.android.material.R.id.snackbar_text && it.isShown }
            .map { (it as TextView).text.toString() }
        val tabs = app.get().findViewById<BottomNavigationView>(R.id.navigation).menu
        tabs.performIdentifierAction(NimbleNavigationItem.Contacts.id, 0)
        // Waits until the contacts screen's toolbar exists before its menu is used.
        AppRun.settle { app.get().findViewById<Toolbar?>(R.id.toolbar_contacts) != null }
        // Runs the toolbar's add-contact menu action, which opens the contact-type sheet.
        app.get().findViewById<Toolbar>(R.id.toolbar_contacts).menu.performIdentifierAction(R.id.menuitem_add_contact, 0)
        // Picks the card-scan row of that sheet by its string resource, so the label follows the
        // app's strings.
        app.sheetRow("tag:contact_types", app.get().getString(R.string.scan_business_card)).performClick()
        // Permissions are not granted in this run, so the scan is expected to show the camera
        // message. The current snackbars are printed on failure.
        AppRun.settle(shown = { snackbars().toString() }) { camera in snackbars() }

        // Repeats the check from the More tab's card-scanner entry.
        tabs.performIdentifierAction(NimbleNavigationItem.More.id, 0)
        // Waits until the More list has laid out at least one row before a row is clicked.
        AppRun.settle { (app.get().findViewById<RecyclerView?>(R.id.recyclerview_morefeatures_form)?.childCount ?: 0) > 0 }
        app.get().findViewById<RecyclerView>(R.id.recyclerview_morefeatures_form).clickRow(app.get().getString(R.string.nav_bar_card_scanner))
        // Requires exactly one snackbar with that text, so two stacked messages at once would
        // fail.
        AppRun.settle(shown = { snackbars().toString() }) { snackbars() == listOf(camera) }
    }

    @Test
    fun `the list shows the newest contact first and people by name, finds one by name, stars it and sets its stay-in-touch reminder`() {
        // Creates a company and two people in this order. The order the list shows them in is
        // checked below.
        company("Acme")
        person("Ada", "Moss")
        val bobId = person("Bob", "Stone")
        val feature = contactsFeature()
        // Loads the list; `idle` lets the feature's asynchronous loading finish.
        idle()
        // Newest first, also when made within the same second: not the order they were made in, nor by name.
        assertEquals(listOf("Bob Stone", "Ada Moss", "Acme"), feature.state.contacts.map { it.fullName })
        // The People category drops the company and orders people by name, so the person created
        // first now comes first.
        feature.accept(ContactsFeature.Wish.ChangeFilter(ContactsFilterEntity(category = ContactsFilterCategory.People)))
        idle()
        assertEquals(listOf("Ada Moss", "Bob Stone"), feature.state.contacts.map { it.fullName })

        // Searching by the first name leaves only the matching contact.
        feature.accept(ContactsFeature.Wish.SearchContacts("Bob"))
        idle()
        assertEquals(listOf(bobId), feature.state.contacts.map { it.id })

        val bob = feature.state.contacts.single()
        // Toggles importance on the row's contact. The next two checks see it both in the list
        // state and in the stored JSON.
        feature.accept(ContactsFeature.Wish.ChangeContactImportance(bob))
        idle()
        assertTrue(feature.state.contacts.single().isImportant)
        assertTrue(call("GET", "api/v1/contact/$bobId").contains("\"is_important\":true"))

        // `ChangeStayInTouch` carries no contact, so this Wish first selects the contact it
        // applies to.
        feature.accept(ContactsFeature.Wish.ShowStayInTouchValues(feature.state.contacts.single()))
        idle(200)
        feature.accept(ContactsFeature.Wish.ChangeStayInTouch(RemindPeriodType.Monthly, "2026-12-16T00:00:00"))
        idle()
        // The Monthly period is expected to arrive as a period of 30, both in state and on the
        // server.
        assertEquals(30, feature.state.contacts.single().reminder?.period)
        assertTrue(call("GET", "api/v1/contact/$bobId").contains("\"period\":30"))
    }

    @Test
    fun `tags set on a contact filter the list, and a tag with a forbidden character is refused`() {
        val bobId = person("Bob", "Stone")
        person("Eve", "Moss")
        // Creates the tag editor for one contact, with its two other dependencies resolved from
        // Koin.
        val tags = AddEditTagsFeature(AddEditTagsFeature.State(contactId = bobId), koin.get(), koin.get())
        subscriptions += Observable.wrap(tags.news).subscribe { news += it }
        // A semicolon in a tag name is refused, and the refusal appears as a ValidationError in
        // state.
        tags.accept(AddEditTagsFeature.Wish.AddTag("bad;tag"))
        idle(200)
        assertTrue(tags.state.error is ValidationError)
        tags.accept(AddEditTagsFeature.Wish.AddTag("vip"))
        idle(200)
        // Saves the tags; the save is seen only as a `SaveClicked` News.
        tags.accept(AddEditTagsFeature.Wish.SaveTags)
        idle()
        assertTrue(news.any { it is AddEditTagsFeature.News.SaveClicked })

        val feature = contactsFeature()
        idle()
        // Filters the list by the tag's name alone, which leaves only the tagged contact.
        feature.accept(ContactsFeature.Wish.ChangeFilter(ContactsFilterEntity(tag = TagEntity(tagName = "vip"))))
        idle()
        assertEquals(listOf(bobId), feature.state.contacts.map { it.id })
    }

    @Test
    fun `the profile opens with the contact, stars it and deletes it`() {
        val bobId = person("Bob", "Stone")
        // Builds the profile directly with every dependency resolved by type from Koin, so the
        // constructor's parameter order does not matter here.
        val profile = ContactFeature(
            ContactFeature.State(contactId = bobId),
            koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(),
            koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(),
            koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(),
            koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(),
            koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(),
            koin.get(), koin.get()
        )
        subscriptions += Observable.wrap(profile.news).subscribe { news += it }
        // Opening the screen loads the contact. The 1200 ms allows the several requests it makes
        // to finish.
        profile.accept(ContactFeature.Wish.OpenScreen)
        idle(1200)
        assertEquals("Bob Stone", profile.state.contact?.fullName)

        profile.accept(ContactFeature.Wish.ChangeContactImportance)
        idle()
        assertTrue(call("GET", "api/v1/contact/$bobId").contains("\"is_important\":true"))

        // Delete only asks for confirmation and sets `wantRemoveContact`. Nothing is removed until
        // `ConfirmContactRemoving`.
        profile.accept(ContactFeature.Wish.DeleteContact)
        idle(200)
        assertTrue(profile.state.wantRemoveContact)
        profile.accept(ContactFeature.Wish.ConfirmContactRemoving)
        idle()
        assertTrue(news.any { it is ContactFeature.News.DeleteContactClicked })
        // After the confirmed delete, the contacts listing must no longer contain the id.
        assertTrue(call("GET", "api/v1/contacts").let { !it.contains(bobId) })
    }

    @Test
    fun `the bio opened from the profile shows the contact's descriptions with their types, and its back goes to the coordinator`() {
        // Has three descriptions, one of them with an empty value, which the bio below is expected
        // to leave out.
        val bobId = newContact("""{"record_type":"person","fields":{"first name":[{"value":"Bob","modifier":""}],"description":[{"value":"Met at the fair","modifier":"other"},{"value":"","modifier":"about"},{"value":"Builds bridges","modifier":"linkedin"}]}}""")
        val bob = profile(bobId)
        // Asks the profile for the bio. The contact to show arrives in a `BioClicked` News, not in
        // state.
        bob.accept(ContactFeature.Wish.ShowBio)
        idle(200)
        // A bare activity with the app's base theme is enough to host the fragment and inflate its
        // layout.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).also { it.get().setTheme(R.style.AppThemeBase) }.setup().get()
        val bio = ContactBioFragment.newInstance(news.filterIsInstance<ContactFeature.News.BioClicked>().single().contact)
        // `commitNow` attaches the fragment synchronously, so its views exist by the next step.
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, bio).commitNow()
        idle()
        val rows = activity.findViewById<RecyclerView>(R.id.recyclerview_contactbio_list_descriptions).let { list ->
            (0 until list.childCount).map { list.getChildAt(it) }.map {
                it.findViewById<TextView>(R.id.textview_itemcontactbio_type).text.toString() to it.findViewById<TextView>(R.id.textview_itemcontactbio_value).text.toString()
            }
        }
        // The empty description is missing from the rows, and each modifier is shown with a
        // capital first letter.
        assertEquals(listOf("Other" to "Met at the fair", "Linkedin" to "Builds bridges"), rows)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar_contactbio)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        idle(200)
        // Back is expected to produce exactly one navigation event, `BackClicked`, and no other.
        assertEquals(listOf(ContactBioNavigationEvent.BackClicked), navigation)
    }

    @Test
    fun `the stay-in-touch period and the pickers check what they are given`() {
        val reminder = ContactReminderFeature()
        subscriptions += Observable.wrap(reminder.news).subscribe { news += it }
        // A period of "0" is accepted as typed and refused only on save.
        reminder.accept(ContactReminderFeature.Wish.ChangedPeriod("0"))
        idle(200)
        reminder.accept(ContactReminderFeature.Wish.SavePeriod)
        idle(200)
        assertTrue(reminder.state.error is ValidationError)
        reminder.accept(ContactReminderFeature.Wish.ChangedPeriod("14"))
        idle(200)
        reminder.accept(ContactReminderFeature.Wish.SavePeriod)
        idle(200)
        // A valid period of 14 is saved and returned in `SaveClicked` as a number.
        assertTrue(news.any { it is ContactReminderFeature.News.SaveClicked && it.period == 14 })

        val tags = ChooseTagsFeature(ChooseTagsFeature.State(), koin.get())
        // A tag name with a pipe character is refused at the moment it is chosen.
        tags.accept(ChooseTagsFeature.Wish.ChooseTag(TagEntity(tagName = "a|b")))
        idle(200)
        assertTrue(tags.state.error is ValidationError)

        // The user picker works in single-selection mode, where picking a user completes the
        // choice without a save step.
        val users = ChooseUsersFeature(ChooseUsersFeature.State(SelectionType.Single), koin.get())
        subscriptions += Observable.wrap(users.news).subscribe { news += it }
        idle()
        // Finds the signed-in user among all users by the `userId` of this run.
        val me = users.state.allUsers.single { it.userId == userId }
        // The pick alone is expected to emit `UsersChosen` holding just that user.
        users.accept(ChooseUsersFeature.Wish.ChooseUser(me, false))
        idle(200)
        assertTrue(news.any { it is ChooseUsersFeature.News.UsersChosen && it.users.single().userId == userId })
    }

    @Test
    fun `a contact put in a workflow from its profile is listed under that workflow, and the categories pick people or companies`() {
        val bobId = person("Bob", "Stone")
        val acmeId = company("Acme")
        val bob = profile(bobId)
        // Creates the workflow list filter with no current workflow and the second argument false.
        val workflows = koin.get<ContactsWorkflowsFeature> { parametersOf(null, false) }
        idle()
        val onboarding = workflows.state.workflows.single { it.name == "Onboarding" }
        // The pipeline is chosen among the profile's own `contactsPipelines` by matching the
        // workflow's `pipelineId`.
        bob.accept(ContactFeature.Wish.SelectWorkflowPipeline(bob.state.contactsPipelines.single { it.pipelineId == onboarding.pipelineId }))
        idle()
        assertEquals(listOf("Onboarding"), bob.state.activePipelines.map { it.pipelineName })

        // Collects, in order, the filter each picker would hand to the list. Each one is applied
        // to a fresh list below.
        val filters = mutableListOf<ContactsFilterEntity>()
        subscriptions += Observable.wrap(workflows.news).subscribe {
            if (it is ContactsWorkflowsFeature.News.WorkflowChosen) filters += ContactsFilterEntity(workflow = it.workflow)
        }
        // Choosing a workflow emits `WorkflowChosen`, which becomes a workflow filter.
        workflows.accept(ContactsWorkflowsFeature.Wish.ChooseWorkflow(onboarding))
        idle(200)
        val categories = koin.get<ContactsCategoriesFeature> { parametersOf(ContactsFilterCategory.AllContacts) }
        subscriptions += Observable.wrap(categories.news).subscribe {
            if (it is ContactsCategoriesFeature.News.CategoryChosen) filters += ContactsFilterEntity(category = it.category)
        }
        // Two categories are chosen in a row, Companies then People, which gives two more filters
        // in that order.
        categories.accept(ContactsCategoriesFeature.Wish.ChooseCategory(ContactsFilterCategory.Companies))
        categories.accept(ContactsCategoriesFeature.Wish.ChooseCategory(ContactsFilterCategory.People))
        idle(200)

        val list = contactsFeature()
        idle()
        // Each filter replaces the last one: the workflow gives the person, Companies gives the
        // company, and People gives the person again.
        assertEquals(listOf(listOf(bobId), listOf(acmeId), listOf(bobId)), filters.map { filter ->
            list.accept(ContactsFeature.Wish.ChangeFilter(filter))
            idle()
            list.state.contacts.map { it.id }
        })
    }

    @Test
    fun `a person's company info shows the company and its people, and the company's profile lists them`() {
        val acmeId = company("Acme")
        // The person's employment names the company and a title, and is stored as a JSON string
        // inside the field's value.
        val bobId = newContact(
            """{"record_type":"person","fields":{"first name":[{"value":"Bob","modifier":""}],"contact employment":[{"value":"{\"company_name\":\"Acme\",\"title\":\"CTO\"}","modifier":""}]}}"""
        )
        val bob = profile(bobId)
        // Company info is requested through a Wish. The companies to show are taken from the
        // resulting `CompanyInfoClicked` News.
        bob.accept(ContactFeature.Wish.ShowCompanyInfo)
        idle(200)
        val companies = news.filterIsInstance<ContactFeature.News.CompanyInfoClicked>().single().companies
        val info = koin.get<CompanyInfoFeature> { parametersOf(companies) }
        idle()
        assertEquals(listOf(acmeId), info.state.companiesInfo.map { it.id })
        // `companiesContacts` is keyed by company id and lists the people linked to that company.
        assertEquals(listOf(bobId), info.state.companiesContacts[acmeId]?.map { it.id })

        val acme = profile(acmeId)
        // The company's profile hands the name to look up in its `LickedContactsClicked` News. The
        // company-contacts feature is built from that name.
        acme.accept(ContactFeature.Wish.ShowLickedContacts)
        idle(200)
        val companyName = news.filterIsInstance<ContactFeature.News.LickedContactsClicked>().single().companyName
        val people = koin.get<CompanyContactsFeature> { parametersOf(companyName) }
        idle()
        assertEquals(listOf(bobId), people.state.contacts.map { it.id })
    }

    @Test
    fun `on the profile the lead source and privacy are set, and a custom privacy gives a picked group read access`() {
        val bobId = person("Bob", "Stone")
        val bob = profile(bobId)
        // The lead source is picked from the values the profile's metadata offers, not typed
        // freely.
        val referral = bob.state.metadata!!.leadSourceValues.single { it.value == "Referral" }
        bob.accept(ContactFeature.Wish.ChangeLeadSource(referral))
        idle()
        assertEquals("Referral", bob.state.contact?.leadSource)

        bob.accept(ContactFeature.Wish.ChangePrivacy(PrivacyType.ReadOnly))
        idle()
        assertEquals(PrivacyType.ReadOnly, bob.state.contact?.privacy?.privacyType)

        // Choosing Custom does not change the privacy at once. It emits `CustomPrivacyClicked`,
        // which carries what the privacy editor needs.
        bob.accept(ContactFeature.Wish.ChangePrivacy(PrivacyType.Custom))
        idle(200)
        val custom = news.filterIsInstance<ContactFeature.News.CustomPrivacyClicked>().single()
        val privacy = koin.get<ContactPrivacyFeature> { parametersOf(custom.contactId, custom.ownerId, custom.privacy) }
        subscriptions += Observable.wrap(privacy.news).subscribe { news += it }
        idle()
        // Adding a group emits `AddGroupClicked` with the groups already selected, which seed the
        // group picker.
        privacy.accept(ContactPrivacyFeature.Wish.AddGroup)
        idle(200)
        val asked = news.filterIsInstance<ContactPrivacyFeature.News.AddGroupClicked>().single()
        val groups = koin.get<ChooseGroupsFeature> { parametersOf(asked.groups, SelectionType.Multiple) }
        subscriptions += Observable.wrap(groups.news).subscribe { news += it }
        idle()
        // The group is chosen and then saved. In multiple mode, only the save emits
        // `GroupsChosen`.
        groups.accept(ChooseGroupsFeature.Wish.ChooseGroup(groups.state.allGroups.single { it.name == "Everyone" }, false))
        groups.accept(ChooseGroupsFeature.Wish.SaveSelection)
        idle(200)
        // Hands the chosen groups back to the privacy editor, as the screen would on return from
        // the picker.
        privacy.accept(ContactPrivacyFeature.Wish.UpdateSelectedGroups(news.filterIsInstance<ChooseGroupsFeature.News.GroupsChosen>().single().groups))
        idle(200)
        privacy.accept(ContactPrivacyFeature.Wish.ShowGroupPrivacyRules(privacy.state.selectedGroups.single()))
        idle(200)
        // The selected group gets read access and no write access.
        privacy.accept(ContactPrivacyFeature.Wish.ChangeGroupPrivacyRules(readOnly = true, readWrite = false))
        idle(200)
        privacy.accept(ContactPrivacyFeature.Wish.SavePrivacyRules)
        idle()
        val saved = news.filterIsInstance<ContactPrivacyFeature.News.SaveClicked>().single().contact
        // The saved contact from `SaveClicked` updates the profile, which is what the checks below
        // read.
        bob.accept(ContactFeature.Wish.UpdateContactPrivacy(saved))
        idle(200)
        // `single()` expects the group picker to offer exactly one group, so its id is the id of
        // the group picked above.
        val everyoneId = groups.state.allGroups.single().groupId
        assertEquals(PrivacyType.Custom, bob.state.contact?.privacy?.privacyType)
        assertEquals(listOf(everyoneId), bob.state.contact?.privacy?.read?.groupIds)
        assertEquals(emptyList<String>(), bob.state.contact?.privacy?.edit?.groupIds)
    }

    @Test
    fun `a profile opened to show its duplicates merges the chosen one into it`() {
        // Both contacts share the same e-mail address, which makes the second one a duplicate of
        // the first.
        val bobId = newContact("""{"record_type":"person","fields":{"first name":[{"value":"Bob","modifier":""}],"email":[{"value":"bob@stone.io","modifier":"work"}]}}""")
        val otherId = newContact("""{"record_type":"person","fields":{"first name":[{"value":"Robert","modifier":""}],"email":[{"value":"bob@stone.io","modifier":"work"}],"phone":[{"value":"+1 555 0101","modifier":"work"}]}}""")
        // Opens the profile with duplicates shown; it must list exactly the second contact.
        val bob = profile(bobId, showDuplicates = true)
        assertTrue(bob.state.isDuplicatesVisible)
        val other = bob.state.contactDuplicates.single()
        assertEquals(otherId, other.id)
        // Selects that duplicate. The merge below acts on the selection.
        bob.accept(ContactFeature.Wish.ChooseContactDuplicate(other, false))
        idle(200)
        bob.accept(ContactFeature.Wish.MergeContactDuplicates)
        idle()
        assertFalse(bob.state.isDuplicatesVisible)
        // After the merge, the surviving contact holds the phone that only the duplicate had.
        assertEquals(listOf("+1 555 0101"), bob.state.contact?.phones?.map { it.value })
        // The merged duplicate must no longer be in the contacts listing.
        assertFalse(call("GET", "api/v1/contacts").contains(otherId))
    }

    @Test
    @Config(qualifiers = "h3000dp")
    fun `the data fields show a person's fields on the personal info tab, and a choice picked there is stored`() {
        val bobId = newContact("""{"record_type":"person","fields":{"first name":[{"value":"Bob","modifier":""}],"email":[{"value":"bob@stone.io","modifier":"personal"}]}}""")
        // The data-fields feature is created for one contact id and loads its tabs.
        val fields = koin.get<ContactDataFieldsFeature> { parametersOf(bobId) }
        idle()
        // The first tab is expected to be the personal-info tab.
        val info = fields.state.contactTabs.first()
        assertEquals(ContactTabEntity.TAB_PERSONAL_INFO, info.tabName)
        val shown = info.getFields()
        // The field value is a list, so the e-mail appears as a one-element list with its
        // modifier. The whole field list is printed on failure.
        assertTrue(shown.toString(), shown.any { it.name == "email" && it.modifier == "personal" && it.value == listOf("bob@stone.io") })
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).also { it.get().setTheme(R.style.AppThemeBase) }.setup().get()
        // The page gets the loaded contact, the tab, the users and a request key string.
        val page = ContactDataPageFragment.newInstance(fields.state.contact!!, info, fields.state.users, "event_id:caller")
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, page).commitNow()
        idle()
        val rows = activity.findViewById<RecyclerView>(R.id.recyclerview_contactdatapage_list_fields).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }
        fun text(row: View, id: Int) = row.findViewById<TextView?>(id)?.text?.toString()
        // The type label of the e-mail row combines the modifier with the field, as in "Personal
        // Email".
        assertEquals("Personal Email", rows.single { text(it, R.id.textview_itemcontactdatafield_value) == "bob@stone.io" }.let { text(it, R.id.textview_itemcontactdatafield_type) })
        // The choice row is located by its label, and a tap on its value opens the value sheet.
        rows.single { text(it, R.id.textview_itemchoicecontactdatafield_label) == "Lead type" }.findViewById<View>(R.id.textview_itemchoicecontactdatafield_value).performClick()
        idle(200)
        // The values are rows of the sheet tagged `tag:field_values`, inside the page's own child
        // fragments.
        val values = page.childFragmentManager.findFragmentByTag("tag:field_values")!!.requireView().findViewById<RecyclerView>(R.id.recyclerview_bottomlist)
        (0 until values.childCount).map { values.getChildAt(it) }.single { text(it, R.id.textview_itemsimpletext) == "Hot" }.performClick()
        idle()
        // The picked value must be stored as the first value of the contact's lead type field.
        assertEquals("Hot", JsonParser.parseString(call("GET", "api/v1/contact/$bobId")).asJsonObject
            .getAsJsonArray("resources")[0].asJsonObject.getAsJsonObject("fields").getAsJsonArray("lead type")[0].asJsonObject.get("value").asString)
    }

    @Test
    fun `the contacts picker finds contacts, refuses one chosen twice or past its limit, and returns the chosen`() {
        val bobId = person("Bob", "Stone")
        person("Bonnie", "Reed")
        // As FeaturesModule builds it from the screen's bundle (internal to its package).
        val picker = ChooseContactsFeature(
            ChooseContactsFeature.State(selectionType = SelectionType.Multiple, requireEmail = false, maxContactCount = 2,
                addWithoutContact = true, pipelineId = null, contacts = emptyList()),
            koin.get(), koin.get()
        )
        subscriptions += Observable.wrap(picker.news).subscribe { news += it }
        // "Bo" matches both people created above, so both are suggested.
        picker.accept(ChooseContactsFeature.Wish.SearchContacts("Bo"))
        idle()
        val bob = picker.state.suggestedContacts.single { it.id == bobId }
        assertEquals(2, picker.state.suggestedContacts.size)
        picker.accept(ChooseContactsFeature.Wish.ChooseContact(bob))
        idle(200)
        // Choosing the same contact a second time is refused with ContactAlreadyAddedError.
        picker.accept(ChooseContactsFeature.Wish.ChooseContact(bob))
        idle(200)
        assertTrue(picker.state.error is ContactAlreadyAddedError)
        // A name without a contact is allowed and fills the second of the two places.
        picker.accept(ChooseContactsFeature.Wish.AddWithoutContact("Carl"))
        idle(200)
        // A third choice goes past `maxContactCount` of 2 and is refused with
        // MaxItemCountSelectedError.
        picker.accept(ChooseContactsFeature.Wish.ChooseContact(RelatedContactEntity(id = "x", name = "Dora")))
        idle(200)
        assertTrue(picker.state.error is MaxItemCountSelectedError)
        picker.accept(ChooseContactsFeature.Wish.SaveSelection)
        idle(200)
        // The saved result keeps the order of choosing and includes the name added without a
        // contact.
        assertEquals(listOf("Bob Stone", "Carl"), news.filterIsInstance<ChooseContactsFeature.News.ContactsChosen>().single().contacts.map { it.name })
    }

    @Test
    fun `on the profile an overdue task is completed, another starred and deleted, and the photo is set from a link and removed`() {
        val bobId = person("Bob", "Stone")
        // A due date 24 hours in the past makes both tasks overdue when the profile opens.
        val yesterday = getIsoDateTime(System.currentTimeMillis() - 24 * 3600_000L)
        listOf("Send the offer", "Call back").forEach { subject ->
            call("POST", "api/v1/tasks", """{"subject":"$subject","due_date":"$yesterday","related_contacts":["$bobId"]}""")
        }
        val bob = profile(bobId)
        // The task is located among the overdue activities by its subject.
        val offer = bob.state.overdueActivities.single { it.name == "Send the offer" }.activityId
        // The same id is passed as both ids the Wish takes; the current time is passed as the
        // completion time.
        bob.accept(ContactFeature.Wish.CompleteActivity(offer, offer, ActivityType.Task, getCurrentIsoDateTime()))
        idle()
        assertTrue(call("GET", "api/v1/activities/$offer").contains("\"completed\":true"))
        // Once completed, the first task is no longer overdue, so the other task is the single one
        // left.
        val callBack = bob.state.overdueActivities.single().activityId
        bob.accept(ContactFeature.Wish.MarkAsImportantActivity(callBack, callBack, ActivityType.Task))
        idle()
        assertTrue(bob.state.overdueActivities.single().isImportant)
        // The options menu records which activity the next delete acts on, since `DeleteActivity`
        // carries no id.
        bob.accept(ContactFeature.Wish.ShowActivityOptionsMenu(callBack, callBack, ActivityType.Task))
        idle(200)
        bob.accept(ContactFeature.Wish.DeleteActivity)
        idle(200)
        assertTrue(bob.state.wantRemoveActivity)
        // As with contacts, delete only sets `wantRemoveActivity`, and this confirmation performs
        // the removal.
        bob.accept(ContactFeature.Wish.ConfirmActivityRemoving)
        idle()
        assertEquals(emptyList<Any>(), bob.state.overdueActivities)
        assertFalse(call("GET", "api/v1/tasks").contains(callBack))

        // Sets the photo from a link to an image.
        bob.accept(ContactFeature.Wish.UpdateAvatarFromSocialPhoto("https://example.com/bob.png"))
        idle()
        // Only the start of the link is checked, so anything the server adds after it still
        // passes.
        assertTrue(bob.state.contact?.avatarUrl.orEmpty().startsWith("https://example.com/bob.png"))
        bob.accept(ContactFeature.Wish.RemovePhoto)
        idle()
        assertNull(bob.state.contact?.avatarUrl)
    }

    @Test
    fun `a live profile from an e-mail address offers the contact it may duplicate and is added as a new contact`() {
        val bobId = newContact("""{"record_type":"person","fields":{"first name":[{"value":"Bob","modifier":""}],"email":[{"value":"bob@stone.io","modifier":"work"}]}}""")
        // The live profile is built from an e-mail address and looks up contacts that share it.
        val live = koin.get<LiveProfileFeature> { parametersOf("bob@stone.io") }
        subscriptions += Observable.wrap(live.news).subscribe { news += it }
        idle()
        assertEquals(listOf("bob@stone.io"), live.state.dossier?.emails)
        assertEquals(listOf(bobId), live.state.liveProfileDuplicates.map { it.id })
        // Adding the live profile emits `ContactCreated` with the new contact. Its stored e-mails
        // are then read back from the server.
        live.accept(LiveProfileFeature.Wish.AddContact)
        idle()
        val created = news.filterIsInstance<LiveProfileFeature.News.ContactCreated>().single().contact
        val emails = JsonParser.parseString(call("GET", "api/v1/contact/${created.id}")).asJsonObject.getAsJsonArray("resources")[0]
            .asJsonObject.getAsJsonObject("fields").getAsJsonArray("email").map { it.asJsonObject.get("value").asString }
        assertEquals(listOf("bob@stone.io"), emails)
    }

    @Test
    fun `a live profile edited with a facebook address shows that profile beside the ones it had`() {
        val linkedin = "https://linkedin.com/in/bobstone"
        val facebook = "https://facebook.com/bobstone"
        // The live profile is built from a profile link.
        val live = koin.get<LiveProfileFeature> { parametersOf(linkedin) }
        idle()
        // The edit form gives back the profile's linkedin address with the facebook one added.
        val fields = live.state.fields.flatMap { it.getFields() }
        // The update passes only the two edited fields and null as its second argument.
        live.accept(LiveProfileFeature.Wish.UpdateLiveProfile(listOf(
            fields.first { it.name == "linkedin" }.copy(value = listOf(linkedin)),
            fields.first { it.name == "facebook" }.copy(value = listOf(facebook))
        ), null))
        idle()
        assertEquals(listOf(linkedin), live.state.dossier?.socialProfiles?.linkedins?.map { it.profileUrl })
        assertEquals(listOf(facebook), live.state.dossier?.socialProfiles?.facebooks?.map { it.profileUrl })
    }

    @Test
    fun `from the launcher, a live profile's duplicates sheet closed with back is not shown again on coming back to the profile`() {
        newContact("""{"record_type":"person","fields":{"first name":[{"value":"Bob","modifier":""}],"email":[{"value":"bob@stone.io","modifier":"work"}]}}""")
        // Starts the app from the launcher. Navigation below goes through the app's router taken
        // from Koin.
        val app = FromLauncher.launch()
        val router = koin.get<NimbleRouter>()
        router.navigateTo(NimbleScreen.LiveProfileScreen("bob@stone.io"))
        val screen = app.await<LiveProfileFragment>()
        // The duplicates sheet is found by its tag under the live profile screen.
        fun sheet() = screen.childFragmentManager.findFragmentByTag("tag:live_profile_duplicates") as? DialogFragment
        assertTrue(frames { sheet()?.dialog?.isShowing == true })
        // Pressing back on the dialog dismisses the sheet. The next check waits until its fragment
        // is removed.
        sheet()!!.dialog!!.onBackPressed()
        assertTrue(frames { sheet() == null })
        // Navigates to another screen and back. The live profile is shown again, but the dismissed
        // sheet must stay closed.
        router.navigateTo(NimbleScreen.NotificationsScreen)
        app.await<NotificationsFragment>()
        router.exit()
        app.await<LiveProfileFragment>()
        // Runs 1000 ms without a condition so a sheet shown late would have time to appear before
        // the check.
        frames(1_000)
        assertNull(sheet())
        // The profile lays itself out on every frame: its window goes, so no later test runs those frames.
        app.pause().stop().destroy()
    }

    @Test
    fun `from the profile the contact is saved to the phone book and shared as a vCard, and its owner is unassigned`() {
        val bobId = newContact("""{"record_type":"person","fields":{"first name":[{"value":"Bob","modifier":""}],"last name":[{"value":"Stone","modifier":""}],"email":[{"value":"bob@stone.io","modifier":"work"}],"phone":[{"value":"+1 555 0100","modifier":"mobile"}]}}""")
        val bob = profile(bobId)
        // A proxy whose every method returns null stands in for the owner; the Wishes below only
        // need an owner to pass along.
        val owner = proxy<ActivityResultRegistryOwner> { _, _ -> null }
        // The application's shadow records every activity started, so the phone-book and share
        // intents are read from it.
        val device = shadowOf(RuntimeEnvironment.getApplication())
        bob.accept(ContactFeature.Wish.SaveContactToPhonebook(owner))
        idle()
        // Saving to the phone book starts the contacts insert intent with the name and the data
        // rows.
        val insert = device.nextStartedActivity
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.action)
        assertEquals("Bob Stone", insert.getStringExtra(ContactsContract.Intents.Insert.NAME))
        // Each data row holds either an e-mail address or a phone number. The row order is e-mail
        // first, then phone.
        assertEquals(listOf("bob@stone.io", "+1 555 0100"), insert.getParcelableArrayListExtra<ContentValues>(ContactsContract.Intents.Insert.DATA)!!
            .map { it.getAsString(ContactsContract.CommonDataKinds.Email.ADDRESS) ?: it.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER) })
        bob.accept(ContactFeature.Wish.ShareContact(owner))
        idle()
        // Sharing starts a chooser; the actual send intent is read from its `EXTRA_INTENT`.
        val shared = device.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        // The shared text is a vCard whose full-name line carries the contact's name.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("FN:Bob Stone"))
        assertTrue(news.any { it is ContactFeature.News.ContactSavedToPhoneBook } && news.any { it is ContactFeature.News.ContactShared })

        // A null owner unassigns the contact. The stored `owner_id` must then be null or absent.
        bob.accept(ContactFeature.Wish.ChangeOwner(null))
        idle()
        assertNull(bob.state.contact?.ownerId)
        val stored = JsonParser.parseString(call("GET", "api/v1/contact/$bobId")).asJsonObject.getAsJsonArray("resources")[0].asJsonObject
        assertTrue(stored.toString(), stored.get("owner_id")?.isJsonNull ?: true)
    }

    @Test
    fun `the profile's quick actions say there is no e-mail to write to, ask the phone permission for a call and open an address in maps`() {
        val bob = profile(person("Bob", "Stone"))
        // The contact has no e-mail address, so adding a message shows a notice and emits no
        // `AddMessageClicked`.
        bob.accept(ContactFeature.Wish.AddMessage)
        idle(200)
        assertTrue(bob.state.noAssignedEmailsMessageVisible)
        assertFalse(news.any { it is ContactFeature.News.AddMessageClicked })

        // The phone permission is refused here.
        bob.accept(ContactFeature.Wish.CallPhoneNumber("+1 555 0100"))
        idle(200)
        // Without the permission, the call sets CallPhonePermissionRequiredError and emits no
        // `AddCallClicked`.
        assertTrue(bob.state.error is CallPhonePermissionRequiredError)
        assertFalse(news.any { it is ContactFeature.News.AddCallClicked })

        // The address is opened as a `geo:` query.
        bob.accept(ContactFeature.Wish.ShowLocation("10 Main St, Springfield"))
        idle(200)
        val maps = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, maps.action)
        // In the expected Uri, spaces are encoded as `%20` and the comma as `%2C`.
        assertEquals("geo:0,0?q=10%20Main%20St%2C%20Springfield", maps.data.toString())
    }

    @Test
    fun `a search saved on the web is offered in the filter and lists the contacts its query finds`() {
        val bobId = newContact("""{"record_type":"person","fields":{"first name":[{"value":"Bob","modifier":""}],"title":[{"value":"CTO","modifier":""}]}}""")
        person("Eve", "Moss")
        // The saved search's query is a JSON string that matches contacts whose title is CTO. Only
        // the first contact has that title.
        call("POST", "api/v1/contacts/saved_search", """{"name":"Chiefs","query":"{\"and\":[{\"title\":{\"is\":\"CTO\"}}]}","sort":"name:asc"}""")
        val searches = koin.get<ContactsSavedSearchesFeature> { parametersOf(null) }
        // Starts collecting this feature's News before it loads. The chosen search is read from it
        // later.
        val chosen = newsOf(searches.news)
        idle()
        // Choosing the search emits `SearchChosen`, whose search becomes the list's filter.
        searches.accept(ContactsSavedSearchesFeature.Wish.ChooseSearch(searches.state.searches.single { it.name == "Chiefs" }))
        idle(200)
        val list = contactsFeature()
        idle()
        list.accept(ContactsFeature.Wish.ChangeFilter(ContactsFilterEntity(savedSearch = (chosen.single() as ContactsSavedSearchesFeature.News.SearchChosen).search)))
        idle()
        // Only the contact whose title matches the saved query is listed.
        assertEquals(listOf(bobId), list.state.contacts.map { it.id })
    }

    @Test
    @Config(qualifiers = "h3000dp")
    fun `from the launcher, a file in Downloads that DownloadManager does not list opens from the contact's files as a content Uri`() {
        val bobId = person("Bob", "Stone")
        // The upload request returns a target whose `data_id` identifies the uploaded file.
        val upload = JsonParser.parseString(call("POST", "api/v1/contacts/$bobId/files/upload", """{"file_name":"offer.txt","file_size":5,"content_type":"text/plain"}"""))
            .asJsonObject.getAsJsonObject("upload_target").get("data_id").asString
        // Attaches that upload to the contact's files under the same name and size.
        call("POST", "api/v1/contacts/$bobId/files", """{"files":[{"data_id":"$upload","file_name":"offer.txt","file_size":5}]}""")
        // Downloads lies in the external storage, as on a device (Robolectric keeps them apart).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        // Creates the file under Downloads with the same name as the contact's file, so opening it
        // finds a local copy.
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "offer.txt").apply { parentFile!!.mkdirs(); writeText("Offer") }
        val profile = openProfile("Bob Stone")
        // The quick navigation sheet holds the Files entry.
        profile.requireView().findViewById<View>(R.id.button_quick_nav).performClick()
        profile.sheet("tag:quick_nav_menu").tap("Files")
        val activity = profile.requireActivity() as MainActivity
        frames { (activity.supportFragmentManager.findFragmentById(R.id.container) as? FilesFragment)?.view != null }
        // Tapping the file name opens the file.
        activity.supportFragmentManager.findFragmentById(R.id.container)!!.requireView().tap("offer.txt")
        val device = shadowOf(RuntimeEnvironment.getApplication())
        // Waits up to 3000 ms for the view intent to be started.
        assertTrue(frames(3_000) { device.peekNextStartedActivity() != null })
        val shown = device.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, shown.action)
        // The local file is handed over as a `content:` Uri, with its type and read permission.
        assertEquals("content", shown.data?.scheme)
        assertEquals("text/plain", shown.type)
        assertTrue(shown.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun `a file tapped in the contact's files is fetched from its link by the download worker`() {
        val bobId = person("Bob", "Stone")
        val files = koin.get<FilesFeature> { parametersOf(bobId) }
        // Uploads a file written to the cache. The upload finishes asynchronously.
        files.accept(FilesFeature.Wish.UploadFile(File(RuntimeEnvironment.getApplication().cacheDir, "offer.txt").apply { writeText("Offer") }.path))
        // Waits for up to 15 s until the file is listed or an error is set. `single()` below then
        // fails if there is no file.
        val end = System.currentTimeMillis() + 15_000
        while (files.state.files.isEmpty() && files.state.error == null && System.currentTimeMillis() < end) idle(100)
        val offer = files.state.files.single()

        // Showing the file queues a download job in WorkManager.
        files.accept(FilesFeature.Wish.ShowFile(offer))
        idle()
        val app = RuntimeEnvironment.getApplication()
        // Other tests in this JVM may have queued downloads too: the one queued here has this file's link.
        val spec = WorkManager.getInstance(app).getWorkInfosByTag(DownloadFileWorker.TAG_DOWNLOAD_FILE_WORKER).get().map { queued ->
            Executors.newSingleThreadExecutor().submit<WorkSpec> {
                WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(queued.id.toString())
            }.get()
        }.single { it.input.getString(DownloadFileWorker.KEY_FILE_URL) == offer.link }
        // That job also carries the file's name, which is the name it saves under.
        assertEquals("offer.txt", spec.input.getString(DownloadFileWorker.KEY_FILE_NAME))
    }
}
