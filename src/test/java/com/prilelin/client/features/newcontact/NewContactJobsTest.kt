/*
 * Runs the new-contact screen for a scanned card inside a Robolectric activity, talking to the
 * server reached through JobsTestSetup's call, with navigation events collected in navigation.
 * Both tests first seed an existing contact whose phone matches the card, so that contact is
 * offered as a possible duplicate. The first test checks what the screen shows and that adding
 * stores the card's fields. The second checks that a duplicates sheet closed with back stays
 * closed after the view is made again. idle follows every transaction or click so that pending
 * work finishes before any assertion.
 */
package com.prilelin.client.features.newcontact

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.prilelin.client.JobsTestSetup
import com.prilelin.client.common.R
import com.prilelin.client.domain.entities.FieldEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The new contact screen for a scanned card (NewContactFragment, its Koin module, bindings, view and
 * NewContactFeature) against the stand-in server in-process.
 */
@RunWith(RobolectricTestRunner::class)
class NewContactJobsTest : JobsTestSetup() {

    /**
     * Collects text depth-first. Buttons are TextViews, so their labels are included, while views
     * that are neither TextView nor ViewGroup add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Bob Stone exists; the screen opens for a scanned card of Eve Moss that has his phone. */
    private fun openCardOfBobsPhone(): Pair<AppCompatActivity, NewContactFragment> {
        // The seeded contact's phone equals the card's phone, and that shared number is what makes
        // him a duplicate candidate.
        call("POST", "api/v1/contact",
            """{"record_type":"person","fields":{"first name":[{"value":"Bob","modifier":""}],"last name":[{"value":"Stone","modifier":""}],"phone":[{"value":"+1 555 0100","modifier":"work"}]}}""")
        // The card maps each field name to its values, each built as FieldEntity(name, modifier,
        // value).
        val card = mapOf(
            "first name" to listOf(FieldEntity("first name", "", "Eve")),
            "last name" to listOf(FieldEntity("last name", "", "Moss")),
            "email" to listOf(FieldEntity("email", "work", "eve@moss.io")),
            "phone" to listOf(FieldEntity("phone", "work", "+1 555 0100"))
        )
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(R.style.AppThemeBase) }.setup().get()
        val screen = NewContactFragment.newInstance("scan-1", card, null)
        // commitNow attaches the fragment synchronously, and idle then lets its loading finish.
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, screen).commitNow()
        idle()
        return activity to screen
    }

    @Test
    fun `a scanned card shows its contact and the contact it may duplicate, and is added as a new contact`() {
        val (activity, screen) = openCardOfBobsPhone()
        val root = screen.requireView()
        assertEquals("Eve Moss", root.findViewById<CollapsingToolbarLayout>(R.id.collapsingtoolbar_newcontact).title)
        // The collected texts are used as the failure message, so a miss shows everything that was
        // on screen.
        assertTrue(texts(root).toString(), "eve@moss.io" in texts(root))
        // The card's phone is Bob's: he is offered as the existing contact.
        val duplicates = screen.childFragmentManager.fragments.flatMap { texts(it.requireView()) }
        assertTrue(duplicates.toString(), "Bob Stone" in duplicates)

        activity.findViewById<View>(R.id.button_add_contact).performClick()
        idle()
        // single() fails if no ContactCreated event was sent or if more than one was.
        val created = navigation.filterIsInstance<NewContactNavigationEvent.ContactCreated>().single().contact
        assertEquals("Eve Moss", created.fullName)
        // The created contact is read back by id, and its body must hold the card's email and
        // phone.
        val stored = call("GET", "api/v1/contact/${created.id}")
        assertTrue(stored, stored.contains("eve@moss.io") && stored.contains("+1 555 0100"))
    }

    @Test
    fun `the duplicates sheet closed with back is not shown again when the screen shows again`() {
        val (activity, screen) = openCardOfBobsPhone()
        // The sheet is looked up by tag on every call, and as? returns null once it has been
        // removed.
        fun sheet() = screen.childFragmentManager.findFragmentByTag("tag:contact_duplicates") as? DialogFragment
        assertTrue(sheet()?.dialog?.isShowing == true)
        // Back dismisses the dialog, and idle lets the fragment removal finish before the null
        // check.
        sheet()!!.dialog!!.onBackPressed()
        idle()
        assertNull(sheet())
        // The screen's view is made again, as when the user comes back to it from another screen.
        activity.supportFragmentManager.beginTransaction().detach(screen).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(screen).commitNow()
        idle()
        // The sheet must not be added again when the view is rebuilt.
        assertNull(sheet())
    }
}
