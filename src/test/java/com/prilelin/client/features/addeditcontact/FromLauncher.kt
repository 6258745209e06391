package com.prilelin.client.features.addeditcontact

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.prilelin.client.AppRun.frames
import com.prilelin.client.R
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.domain.entities.NimbleNavigationItem
import com.prilelin.client.features.agenda.AgendaFragment
import com.prilelin.client.features.contact.ContactFragment
import com.prilelin.client.features.contacts.ContactsFragment
import com.prilelin.client.features.onboarding.OnboardingFragment
import com.prilelin.client.main.MainActivity
import com.prilelin.client.navigation.MainCoordinator
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/**
 * The contact jobs run from the launcher on the app a JobsTestSetup signed in: MainActivity from
 * its launcher intent with the app's own coordinator, run frame by frame on the clock (the contact
 * profile lays itself out on every frame, so the main looper never idles there).
 */
internal object FromLauncher {

    fun launch(): ActivityController<MainActivity> {
        loadKoinModules(module { single<Coordinator> { get<MainCoordinator>() } })
        ShadowChoreographer.setPaused(true)
        val context = RuntimeEnvironment.getApplication()
        val app = Robolectric.buildActivity(MainActivity::class.java, context.packageManager.getLaunchIntentForPackage(context.packageName)).setup()
        frames(10_000) { app.screen() is OnboardingFragment || app.screen() is AgendaFragment }
        while (app.screen() is OnboardingFragment) {
            app.screen()!!.requireView().findViewById<View>(R.id.button_onboarding_next).performClick()
            frames(300)
        }
        app.await<AgendaFragment>()
        return app
    }

    fun ActivityController<MainActivity>.screen(): Fragment? = get().supportFragmentManager.findFragmentById(R.id.container)

    inline fun <reified T : Fragment> ActivityController<MainActivity>.await(): T {
        frames(10_000) { screen().let { it is T && it.view != null && it.isResumed } }
        frames(300)
        return screen() as? T ?: throw AssertionError("${screen()?.javaClass?.simpleName} on top: ${screen()?.view?.texts()}")
    }

    fun View.all(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

    fun View.texts(): List<String> = all().filterIsInstance<TextView>().map { it.text.toString() }

    /** The shown view under this one that shows [text], waited for. */
    fun View.withText(text: String): View {
        frames(10_000) { all().any { it is TextView && it.isShown && it.text.toString() == text } }
        return all().firstOrNull { it is TextView && it.isShown && it.text.toString() == text } ?: throw AssertionError("no $text in ${texts()}")
    }

    /** The row of [list] that holds a view showing [text]. */
    fun RecyclerView.rowWith(text: String): View {
        return generateSequence(withText(text)) { it.parent as? View }.first { it.parent === this }
    }

    /** The Contacts tab, then the row of the contact named [name]: its profile. */
    fun ActivityController<MainActivity>.openContact(name: String): ContactFragment {
        get().findViewById<BottomNavigationView>(R.id.navigation).menu.performIdentifierAction(NimbleNavigationItem.Contacts.id, 0)
        val contacts = await<ContactsFragment>().requireView().findViewById<RecyclerView>(R.id.recyclerview_contacts)
        contacts.rowWith(name).performClick()
        return await<ContactFragment>()
    }

    /** The row showing [text] in the list sheet (a ListBottomDialogFragment) shown under [tag]. */
    fun ActivityController<MainActivity>.sheetRow(tag: String, text: String): View {
        frames(5_000) { get().supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }.any { it.tag == tag && it.view != null } }
        val sheet = get().supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }.first { it.tag == tag } as DialogFragment
        return sheet.requireView().findViewById<RecyclerView>(R.id.recyclerview_bottomlist).rowWith(text)
    }
}
