/*
 * Drives the app end to end under Robolectric, talking to AppRun.server. Each test launches
 * MainActivity through AppRun, walks the onboarding, and signs up or in. It then works the screens
 * by clicking views, tapping labelled switches in form lists and handing intents to the running
 * activity. Finally it checks which fragment is on top, what its arguments hold, or what the
 * server and the Koin repositories return. launchToSignIn has to run first, because signUp, signIn
 * and the repository sign-ups expect the sign-in screen on top. The private tab, form and switchOf
 * helpers find the bottom-navigation item, the top screen's list and the switch in a labelled row.
 */
package com.prilelin.client.main

import com.prilelin.client.LauncherJobs
import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Data
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonParser
import com.onesignal.OneSignal
import com.onesignal.notifications.INotification
import com.onesignal.notifications.INotificationClickEvent
import com.prilelin.client.AppRun
import com.prilelin.client.AppRun.awaitScreen
import com.prilelin.client.AppRun.click
import com.prilelin.client.AppRun.clickRow
import com.prilelin.client.AppRun.frames
import com.prilelin.client.AppRun.row
import com.prilelin.client.AppRun.screen
import com.prilelin.client.AppRun.settle
import com.prilelin.client.AppRun.shown
import com.prilelin.client.AppRun.tap
import com.prilelin.client.AppRun.texts
import com.prilelin.client.AppRun.type
import com.prilelin.client.R
import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.analytics.AnalyticsTracker
import com.prilelin.client.common.social.MicrosoftLoginActivity
import com.prilelin.client.domain.datetime.getIsoDateTime
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.CallResolution
import com.prilelin.client.domain.entities.NimbleNavigationItem
import com.prilelin.client.domain.entities.NotificationType
import com.prilelin.client.domain.entities.WebformResponseEntity
import com.prilelin.client.domain.repositories.AuthRepository
import com.prilelin.client.domain.repositories.NotificationsRepository
import com.prilelin.client.domain.repositories.SessionsRepository
import com.prilelin.client.domain.usecases.CreateCallUseCase
import com.prilelin.client.domain.usecases.GetWebformsUseCase
import com.prilelin.client.features.addeditcontact.AddEditContactFragment
import com.prilelin.client.features.addeditcontact.FromLauncher.all
import com.prilelin.client.features.addeditcontact.FromLauncher.await
import com.prilelin.client.features.addeditcontact.FromLauncher.sheetRow
import com.prilelin.client.features.addeditcontact.FromLauncher.withText
import com.prilelin.client.features.agenda.AgendaFragment
import com.prilelin.client.features.calldetails.CallDetailsFragment
import com.prilelin.client.features.contacts.ContactsFragment
import com.prilelin.client.features.importcontacts.ImportContactsFragment
import com.prilelin.client.features.liveprofile.LiveProfileFragment
import com.prilelin.client.features.morefeatures.MoreFeaturesFragment
import com.prilelin.client.features.notifications.NotificationsFragment
import com.prilelin.client.features.onboarding.OnboardingFragment
import com.prilelin.client.features.resetpassword.ResetPasswordFragment
import com.prilelin.client.features.settings.SettingsFragment
import com.prilelin.client.features.signin.SignInFragment
import com.prilelin.client.features.signup.SignUpFragment
import com.prilelin.client.features.webformrespond.WebformRespondHostFragment
import com.prilelin.client.navigation.NimbleRouter
import com.prilelin.client.navigation.NimbleScreen
import com.prilelin.client.worker.SignedInApp
import com.prilelin.client.worker.notifications.NotificationWorker
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.android.controller.ActivityController
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The jobs of the app's start and shell, each run from the launcher against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest : LauncherJobs() {
    /**
     * The single password every account here is created with, so a later signIn of the same
     * account types what signUp or the repository sign-up stored.
     */
    private val password = "Secret123"

    /**
     * Eight characters of a random UUID make each test's account address unique, so a sign-up
     * never meets an address the server already holds. The Settings test waits for this address's
     * domain suffix to show as the sign that the settings have loaded.
     */
    private fun newEmail() = "ann.${UUID.randomUUID().toString().take(8)}@example.com"

    /** Launches the app and walks the first-run onboarding to the sign-in screen. */
    private fun launchToSignIn(): ActivityController<MainActivity> {
        // AppRun.launch gives a fresh controller; onboarding is shown only on a first run (see the
        // onboarding test below).
        val app = AppRun.launch()
        // The onboarding fragment's view is fetched once, and the loop keeps clicking "next" on
        // that same view.
        val onboarding = app.awaitScreen<OnboardingFragment>()
        // The page count is not fixed here: the loop re-reads the top screen after each click and
        // stops as soon as the last "next" has navigated away from onboarding.
        while (app.get().screen() is OnboardingFragment) {
            onboarding.requireView().click(R.id.button_onboarding_next)
            settle()
        }
        // Callers may rely on the sign-in screen being on top when this returns.
        app.awaitScreen<SignInFragment>()
        return app
    }

    /**
     * Requires the sign-in screen on top. It fills every sign-up field through the UI and returns
     * only once the agenda shows, so the caller holds a signed-in app.
     */
    private fun signUp(app: ActivityController<MainActivity>, email: String) {
        app.awaitScreen<SignInFragment>().requireView().click(R.id.textview_signin_create_account)
        with(app.awaitScreen<SignUpFragment>().requireView()) {
            type(R.id.edittext_signup_first_name, "Ann")
            type(R.id.edittext_signup_last_name, "Lee")
            type(R.id.edittext_signup_email, email)
            type(R.id.edittext_signup_company, "Lee Ltd")
            type(R.id.edittext_signup_password, password)
            // The agreement is clicked and then settled, so whatever that click changes has taken
            // effect before the sign-up button is pressed.
            click(R.id.textview_signup_agreement)
            settle()
            click(R.id.textview_signup_sign_up)
        }
        app.awaitScreen<AgendaFragment>()
    }

    /**
     * Types the credentials and submits them, but waits for no outcome: each caller awaits either
     * the agenda or the error snackbar itself.
     */
    private fun signIn(app: ActivityController<MainActivity>, email: String, password: String) {
        with(app.awaitScreen<SignInFragment>().requireView()) {
            type(R.id.edittext_signin_email, email)
            type(R.id.edittext_signin_password, password)
            // Settling before the click lets the typed text reach the screen's state before it is
            // submitted.
            settle()
            click(R.id.textview_signin)
        }
    }

    /**
     * Selects a bottom-navigation tab the way a tap would, by running the menu item's action, then
     * settles the main looper so the new screen is shown.
     */
    private fun ActivityController<MainActivity>.tab(item: NimbleNavigationItem) {
        get().findViewById<BottomNavigationView>(R.id.navigation).menu.performIdentifierAction(item.id, 0)
        settle()
    }

    /**
     * The list with [id] on the current top screen. The !! fails if no fragment is on top, and the
     * RecyclerView type comes from the generic findViewById.
     */
    private fun ActivityController<MainActivity>.form(id: Int): RecyclerView =
        get().screen()!!.requireView().findViewById(id)

    /**
     * The switch inside the list row showing [label]; the row must already be laid out for row()
     * to find it.
     */
    private fun RecyclerView.switchOf(label: String): CompoundButton =
        row(label).findViewById(R.id.switch_switchableformitem_value)

    @Test
    fun `a new user signs up and lands on the agenda with the bottom navigation`() {
        val app = launchToSignIn()
        signUp(app, newEmail())

        // After sign-up the bottom navigation is shown, with the Agenda item selected.
        assertEquals(View.VISIBLE, app.get().findViewById<View>(R.id.navigation).visibility)
        assertEquals(NimbleNavigationItem.Agenda.id, app.get().findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
    }

    @Test
    fun `a user signs out and signs in again, a wrong password shows the app's error`() {
        val email = newEmail()
        val app = launchToSignIn()
        signUp(app, email)

        app.tab(NimbleNavigationItem.More)
        app.awaitScreen<MoreFeaturesFragment>()
        // clickRow needs laid-out rows, so the test waits until the More list has children.
        settle { app.form(R.id.recyclerview_morefeatures_form).childCount > 0 }
        app.form(R.id.recyclerview_morefeatures_form).clickRow(app.get().getString(R.string.log_out))
        app.awaitScreen<SignInFragment>()

        // A wrong password for an existing account.
        signIn(app, email, "Wrong123")
        val snackbar = com.google.android.material.R.id.snackbar_text
        // The snackbar is found by its Material text id in the decor view, and the test waits for
        // it to exist.
        settle { app.get().window.decorView.findViewById<TextView>(snackbar) != null }
        // Checks the app's own wording, not only that some error appeared.
        assertEquals("The e-mail or password is incorrect.", app.get().window.decorView.findViewById<TextView>(snackbar).text.toString())

        // The same account with the right password reaches the agenda, so the earlier failure left
        // the sign-in screen usable.
        signIn(app, email, password)
        app.awaitScreen<AgendaFragment>()
    }

    @Test
    fun `the onboarding is walked once and not shown on the next start`() {
        // This walks the onboarding once; the controller it returns is not used again.
        launchToSignIn()

        // A second launch has to skip onboarding. The test waits for any screen and then requires
        // it to be the sign-in screen.
        val again = AppRun.launch()
        settle { again.get().screen() != null }
        assertTrue(again.get().screen() is SignInFragment)
    }

    @Test
    fun `the bottom navigation moves between the tabs`() {
        val app = launchToSignIn()
        signUp(app, newEmail())

        // Fragments without an imported class are awaited by their simple class name.
        app.tab(NimbleNavigationItem.Deals)
        app.awaitScreen("ChooseDealPipelineFragment")
        app.tab(NimbleNavigationItem.More)
        app.awaitScreen<MoreFeaturesFragment>()
        app.tab(NimbleNavigationItem.Agenda)
        app.awaitScreen<AgendaFragment>()
        app.tab(NimbleNavigationItem.Contacts)
        app.awaitScreen("ContactsFragment")
        // Selecting a tab through its menu action also moves the bottom navigation's selected
        // item.
        assertEquals(NimbleNavigationItem.Contacts.id, app.get().findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
        // The contacts list's toolbar icon opens its filter.
        val toolbar = app.get().findViewById<Toolbar>(R.id.toolbar_contacts)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        // single() fails if the toolbar holds no ImageButton or more than one, so this checks that
        // the filter icon is the toolbar's only image button.
        app.awaitScreen("ContactsFilterFragment")
    }

    /** Opens Settings from the More tab. */
    private fun openSettings(app: ActivityController<MainActivity>): RecyclerView {
        app.tab(NimbleNavigationItem.More)
        app.awaitScreen<MoreFeaturesFragment>()
        settle { app.form(R.id.recyclerview_morefeatures_form).childCount > 0 }
        app.form(R.id.recyclerview_morefeatures_form).clickRow(app.get().getString(R.string.nav_bar_settings))
        app.awaitScreen<SettingsFragment>()
        settle { app.form(R.id.recyclerview_settings_form).childCount > 0 }
        return app.form(R.id.recyclerview_settings_form)
    }

    @Test
    fun `a setting and a notification setting are kept after reopening the app`() {
        val app = launchToSignIn()
        signUp(app, newEmail())
        // Labels come from resources so rows are matched by the strings the app actually shows.
        val tracking = app.get().getString(R.string.default_tracking)
        val messages = app.get().getString(R.string.message_opens_clicks)

        val settings = openSettings(app)
        // The tracking switch acts on the settings once they are loaded: the default e-mail shows then.
        settle { settings.texts().any { it.endsWith("@example.com") } }
        // The starting states are recorded rather than assumed, so the checks hold whatever the
        // defaults are: each must end inverted.
        val trackingBefore = settings.switchOf(tracking).isChecked
        settings.switchOf(tracking).tap()
        settle()
        settings.clickRow(app.get().getString(R.string.notifications))
        app.awaitScreen<NotificationsFragment>()
        settle { app.form(R.id.recyclerview_notifications_form).childCount > 0 }
        val messagesBefore = app.form(R.id.recyclerview_notifications_form).switchOf(messages).isChecked
        app.form(R.id.recyclerview_notifications_form).switchOf(messages).tap()
        // Drains the server's recorded requests, 10 ms per poll, until the PUT of the notification
        // configuration has arrived. The generateSequence stops at the first null, so every settle
        // round reads only the new requests. Reading the repository before the PUT lands would see
        // the old value.
        settle { generateSequence { AppRun.server.takeRequest(10, TimeUnit.MILLISECONDS) }.any { it.path == "/api/v1/notifications/configuration" && it.method == "PUT" } }
        // The server keeps it in the push configuration's Android channel of its category.
        val stored = GlobalContext.get().get<NotificationsRepository>().getPushConfiguration().blockingGet()
            .categories.single { it.id == "marketing_notifications" }.channels.single { it.channelId == "android" }.status
        // The server's Android channel status for that category now holds the flipped value.
        assertEquals(!messagesBefore, stored)
        // Destroying the activity makes the next launch build everything afresh, so the values
        // below can only come from stored state.
        app.pause().stop().destroy()

        // The session survives the relaunch, so the app opens straight on the agenda.
        val again = AppRun.launch()
        again.awaitScreen<AgendaFragment>()
        val reopened = openSettings(again)
        // The tracking switch reopens in its flipped state.
        assertEquals(!trackingBefore, reopened.switchOf(tracking).isChecked)
        reopened.clickRow(again.get().getString(R.string.notifications))
        again.awaitScreen<NotificationsFragment>()
        settle { again.form(R.id.recyclerview_notifications_form).childCount > 0 }
        // So does the notification switch on the reopened notifications screen.
        assertEquals(!messagesBefore, again.form(R.id.recyclerview_notifications_form).switchOf(messages).isChecked)
    }

    @Test
    fun `the import contacts screen's periodic sync is switched on and off again and is off when the screen opens next`() {
        val app = launchToSignIn()
        signUp(app, newEmail())
        // Both contacts permissions are granted before the import screen is ever opened.
        shadowOf(AppRun.context as Application).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        val sync = app.get().getString(R.string.sync_periodically)
        // Reaches the import list through Settings every time, so each call builds the screen
        // anew.
        fun openImport(): RecyclerView {
            openSettings(app).clickRow(app.get().getString(R.string.import_contacts))
            app.awaitScreen<ImportContactsFragment>()
            settle { app.form(R.id.recyclerview_importcontacts_form).childCount > 0 }
            return app.form(R.id.recyclerview_importcontacts_form)
        }

        val form = openImport()
        // A new user's periodic sync starts off.
        assertFalse(form.switchOf(sync).isChecked)
        form.switchOf(sync).tap()
        settle()
        assertTrue(form.switchOf(sync).isChecked)
        // A second tap turns it back off, so the final state under test is "off after having been
        // on".
        form.switchOf(sync).tap()
        settle()
        assertFalse(form.switchOf(sync).isChecked)

        // Back to Settings and then away to Agenda, so the import screen is left and rebuilt when
        // it is opened again.
        app.get().onBackPressedDispatcher.onBackPressed()
        app.awaitScreen<SettingsFragment>()
        app.tab(NimbleNavigationItem.Agenda)
        app.awaitScreen<AgendaFragment>()
        // The sync stays off on the rebuilt screen.
        assertFalse(openImport().switchOf(sync).isChecked)
    }

    @Test
    fun `a password reset is asked for an e-mail and the app says the link is sent`() {
        val email = newEmail()
        val app = launchToSignIn()
        // The account is created through the repository, so it exists while the UI is still on the
        // sign-in screen.
        GlobalContext.get().get<SessionsRepository>().signUp("Ann", "Lee", email, null, password, false).blockingGet()
        app.get().screen()!!.requireView().click(R.id.textview_signin_reset_password)
        with(app.awaitScreen<ResetPasswordFragment>().requireView()) {
            type(R.id.edittext_resetpassword_email, email)
            settle()
            click(R.id.textview_resetpassword_reset_password)
            // The shown lambda supplies the app's state to the failure message if the "link sent"
            // view never becomes visible.
            settle(shown = { app.shown() }) { findViewById<View>(R.id.textview_resetpassword_link_sent).visibility == View.VISIBLE }
        }
        // Drains every recorded request until none arrives within 100 ms, then keeps their paths.
        val paths = generateSequence { AppRun.server.takeRequest(100, TimeUnit.MILLISECONDS) }.map { it.path }.toList()
        // The reset is sent with the e-mail in its path.
        assertTrue(paths.any { it == "/api/reg/reset_password/$email" })
        // The user is still signed out: the bottom navigation is not visible.
        assertFalse(app.get().findViewById<View>(R.id.navigation).visibility == View.VISIBLE)
    }

    @Test
    fun `the Microsoft sign-in page ends on its session cookie behind another cookie and the app signs in`() {
        val email = newEmail()
        val app = launchToSignIn()
        val sessions = GlobalContext.get().get<SessionsRepository>()
        // Signing up and in through the repository yields a real session token for the cookie
        // below.
        sessions.signUp("Ann", "Lee", email, null, password, false).blockingGet()
        val token = sessions.signIn(email, password).blockingGet().token
        app.get().screen()!!.requireView().click(R.id.view_signin_with_microsoft)
        settle()
        // peek leaves the intent MainActivity started in place, so receiveResult can use it later.
        val started = shadowOf(app.get()).peekNextStartedActivity()
        val login = Robolectric.buildActivity(MicrosoftLoginActivity::class.java, started).setup().get()
        // The login page's URL travels in this extra of the starting intent.
        val url = started.getStringExtra(MicrosoftLoginActivity.EXTRAS_LOGIN_URL)!!
        // The session cookie's name is read from the activity's private constant by reflection, so
        // the test follows whatever name the activity looks for.
        val sessionCookie = MicrosoftLoginActivity::class.java.getDeclaredField("COOKIE_SESSION_TOKEN").apply { isAccessible = true }.get(null)
        // An unrelated cookie is set first, so the session cookie is not alone in the cookie
        // string and the activity has to pick it out among others.
        CookieManager.getInstance().setCookie(url, "theme=dark")
        CookieManager.getInstance().setCookie(url, "$sessionCookie=$token")
        // The activity's WebView is the first child of the content frame.
        val page = login.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        // Runs the activity's own WebViewClient callback as if the page had finished loading at
        // that URL.
        shadowOf(page).webViewClient.onPageFinished(page, url)
        assertTrue(login.isFinishing)
        // Hands the login activity's result back to MainActivity, as the system would on its
        // finish.
        shadowOf(app.get()).receiveResult(started, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        app.awaitScreen<AgendaFragment>()
    }

    @Test
    fun `the password reset opened with an e-mail shows it and sends the reset for it`() {
        val email = newEmail()
        val app = launchToSignIn()
        GlobalContext.get().get<SessionsRepository>().signUp("Ann", "Lee", email, null, password, false).blockingGet()
        // Opens the reset screen straight through the router, with the e-mail as its argument.
        GlobalContext.get().get<NimbleRouter>().navigateTo(NimbleScreen.ResetPasswordScreen(email))
        with(app.awaitScreen<ResetPasswordFragment>().requireView()) {
            // Past the field's 300 ms typing debounce.
            Thread.sleep(350)
            settle()
            // The field shows the e-mail passed in.
            assertEquals(email, findViewById<TextView>(R.id.edittext_resetpassword_email).text.toString())
            click(R.id.textview_resetpassword_reset_password)
            settle(shown = { app.shown() }) { findViewById<View>(R.id.textview_resetpassword_link_sent).visibility == View.VISIBLE }
        }
        // The reset request still goes out for that e-mail.
        assertTrue(generateSequence { AppRun.server.takeRequest(100, TimeUnit.MILLISECONDS) }.any { it.path == "/api/reg/reset_password/$email" })
    }

    @Test
    fun `after the app comes back from the background, the environment label opens one environment sheet`() {
        val app = launchToSignIn()
        // Sends the activity to the background and brings it back through restart.
        app.pause().stop()
        settle()
        app.restart().start().resume()
        settle()
        val label = app.get().findViewById<TextView>(R.id.textview_environment)
        assertEquals(View.VISIBLE, label.visibility)
        label.performClick()
        // The sheet is added as a fragment tagged "EnvironmentItem".
        settle { app.get().supportFragmentManager.findFragmentByTag("EnvironmentItem") != null }
        // Only the visible fragments with that tag are counted, so a second sheet stacked by the
        // return from the background would make the count 2.
        val sheets = app.get().supportFragmentManager.fragments.filter { it.tag == "EnvironmentItem" && it.isVisible }
        assertEquals(1, sheets.size)
    }

    /**
     * Hands [intent] to the app as the system does: the package manager picks the activity from
     * the merged manifest, and the running one, being single-task, gets it in onNewIntent.
     */
    private fun ActivityController<MainActivity>.deliver(intent: Intent) {
        // MATCH_DEFAULT_ONLY resolves only through filters that carry the DEFAULT category, and
        // the !! fails when no activity takes the intent.
        val target = get().packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)!!.activityInfo
        assertEquals(MainActivity::class.java.name, target.name)
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode)
        // The controller's newIntent calls onNewIntent on the running activity rather than
        // starting a new one.
        newIntent(intent)
        settle()
    }

    /** Another app's share, as the system hands it on: starting it moves the extra into the clip. */
    private fun Intent.sent(): Intent = apply { migrateExtraStreamToClipData(AppRun.context) }

    /** Posts the reminder for the call [callId] as it is posted when due, taps it, and returns the activity intent its PendingIntent started. */
    private fun tapReminder(email: String, callId: String): Intent {
        // Granting POST_NOTIFICATIONS first lets the worker post its notification.
        shadowOf(AppRun.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Runs the notification worker synchronously for the signed-in account, with input data
        // naming the call by id and type, as when the reminder is due.
        SignedInApp(email).worker(NotificationWorker::class.java, Data.Builder()
            .putString(NotificationWorker.KEY_NOTIFICATION_TITLE, "Call Bob")
            .putString(NotificationWorker.KEY_ACTIVITY_ID, callId)
            .putString(NotificationWorker.KEY_ACTIVITY_TYPE, ActivityType.Call.toString())
            .putString(NotificationWorker.KEY_NOTIFICATION_TYPE, NotificationType.Call.toString())
            .build()).doWork()
        // The worker has to post exactly one notification; single() fails otherwise.
        val notifications = AppRun.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Sending the content PendingIntent starts the activity it holds.
        shadowOf(notifications).allNotifications.single().contentIntent.send()
        // nextStartedActivity takes that started intent off the application's queue.
        return shadowOf(AppRun.context as Application).nextStartedActivity
    }

    @Test
    @Config(qualifiers = "h3000dp") // tall enough for the form's employment to be laid out
    fun `a shared vCard fills the next added person, its company and title as its employment, its lower-case typed e-mail and phone as work and mobile, and a shared link opens the live profile`() {
        val app = launchToSignIn()
        signUp(app, newEmail())

        // A contacts content URI whose stream the test supplies.
        val vcard = Uri.parse("content://com.android.contacts/contacts/as_vcard/bob")
        // Reading the URI returns this vCard text: one name, one organization with a title, one
        // WORK e-mail and one CELL phone.
        shadowOf(AppRun.context.contentResolver).registerInputStreamSupplier(vcard) {
            ("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Berg;Ola;;;\r\nFN:Ola Berg\r\nORG:Fjordline Sails\r\nTITLE:Sailmaker\r\n" +
                "EMAIL;type=WORK:ola@fjordline.no\r\nTEL;type=CELL:+47 555 0100\r\nEND:VCARD\r\n").byteInputStream()
        }
        // The share reaches the running app as a SEND intent with the card in both the extra and
        // the ClipData.
        app.deliver(Intent(Intent.ACTION_SEND).setType("text/x-vcard").putExtra(Intent.EXTRA_STREAM, vcard).sent())
        // The contacts screen receives the card's URI as its "vCardUri" argument.
        assertEquals(vcard.toString(), app.awaitScreen<ContactsFragment>().requireArguments().getString("vCardUri"))

        // Add person opens the form filled from the card, its company and title as the employment.
        fun addPerson(): View {
            // The toolbar's add action opens a sheet of contact types, tagged "contact_types".
            app.get().findViewById<Toolbar>(R.id.toolbar_contacts).menu.performIdentifierAction(R.id.menuitem_add_contact, 0)
            app.sheetRow("tag:contact_types", app.get().getString(R.string.add_person)).performClick()
            // Waits until the add form shows at least one EditText, so its fields are present.
            return app.await<AddEditContactFragment>().requireView().also { form -> assertTrue(frames { form.all().any { it is EditText } }) }
        }
        val form = addPerson()
        // withText is called with the card's company and its title on the form.
        form.withText("Fjordline Sails")
        form.withText("Sailmaker")
        // Saving returns to the contacts list.
        form.findViewById<Toolbar>(R.id.toolbar_addeditcontact).menu.performIdentifierAction(R.id.menuitem_save, 0)
        app.await<ContactsFragment>()
        // The app's own access token, used to read the contacts straight from the server.
        val token = GlobalContext.get().get<AuthRepository>().getAccessToken()
        val stored = OkHttpClient().newCall(Request.Builder().url(AppRun.server.url("api/v1/contacts"))
            .header("Authorization", "Nimble token=\"$token\"").build()).execute().body!!.string()
        // The saved contact is picked out by the card's full name; single() fails if none or
        // several carry it.
        val fields = JsonParser.parseString(stored).asJsonObject.getAsJsonArray("resources").map { it.asJsonObject }.single { it.get("name").asString == "Ola Berg" }
            .getAsJsonObject("fields")
        // The employment value is itself a JSON string, so its company and title are checked as
        // substrings. On failure the message prints the whole value.
        val employment = fields.getAsJsonArray("contact employment").single().asJsonObject.get("value").asString
        assertTrue(employment, "\"company_name\":\"Fjordline Sails\"" in employment && "\"title\":\"Sailmaker\"" in employment)
        // The card's type=WORK e-mail and type=CELL phone keep their types.
        fun typed(name: String) = fields.getAsJsonArray(name).single().asJsonObject.let { it.get("modifier").asString to it.get("value").asString }
        assertEquals("work" to "ola@fjordline.no", typed("email"))
        assertEquals("mobile" to "+47 555 0100", typed("phone"))
        // The card filled that one contact: the next Add opens blank.
        val next = addPerson()
        // No EditText on the second form holds any text, so the card filled only the first
        // contact.
        assertEquals(emptyList<String>(), next.all().filterIsInstance<EditText>().map { it.text.toString() }.filter { it.isNotEmpty() })

        // The live profile lays itself out on every frame (its app bar's listener), so frames wait for the clock.
        ShadowChoreographer.setPaused(true)
        // A plain-text share of a social profile link.
        val link = "https://social.example.com/in/bob-lee"
        app.deliver(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link).sent())
        // The link arrives as the live profile screen's "socialProfileLink" argument.
        assertEquals(link, app.awaitScreen<LiveProfileFragment>().requireArguments().getString("socialProfileLink"))
    }

    @Test
    fun `with the app running, a reminder's tap opens its call and a web form response's push opens that response`() {
        val email = newEmail()
        val app = launchToSignIn()
        signUp(app, email)
        val koin = GlobalContext.get()
        // A call due 60 × 60 × 1000 = 3,600,000 ms, one hour, from now, created through the use
        // case.
        val call = koin.get<CreateCallUseCase>()(
            "Call Bob", null, false, null, null, CallResolution.Successful,
            getIsoDateTime(System.currentTimeMillis() + 60 * 60 * 1000), null,
            emptyList(), emptyList(), emptyList(), emptyList(), null
        ).blockingGet()

        // The reminder is posted when due; its tap starts what its PendingIntent holds.
        app.deliver(tapReminder(email, call.callId))
        // The call details screen opens with the reminder's call id as "activityId".
        assertEquals(call.callId, app.awaitScreen<CallDetailsFragment>().requireArguments().getString("activityId"))

        // Someone answers the user's web form; the push about it is tapped.
        val formId = koin.get<GetWebformsUseCase>()().blockingGet().first { it.publicVersion != null && it.archivedAt == null }.formId
        // Posts the answer to the form's public address without an Authorization header, as a
        // visitor would.
        val answer = OkHttpClient().newCall(Request.Builder().url(AppRun.server.url("forms/$formId"))
            .post("""{"email":"cid@example.com"}""".toRequestBody("application/json".toMediaType())).build()).execute()
        // The server's reply carries the new response's id.
        val responseId = JSONObject(answer.body!!.string()).getString("response_id")
        // The push's additional data points at the form and names the response in its details.
        val push = JSONObject("""{"details": {"responseId": "$responseId"}, "redirect_data": {"entity_type": "response", "entity_id": "$formId"}}""")
        // A hand-made click event that carries only that additional data.
        val event = object : INotificationClickEvent {
            override val notification = object : INotification { override val additionalData = push }
        }
        // Runs every click listener the app registered with the OneSignal notifications.
        OneSignal.notifications.clickListeners.forEach { it.onClick(event) }
        // The listener started an activity, and its intent is handed to the running app.
        app.deliver(shadowOf(AppRun.context as Application).nextStartedActivity)
        val respond = app.awaitScreen<WebformRespondHostFragment>().requireArguments().getParcelable<WebformResponseEntity>("respond")
        // The respond screen's parcelable argument names the response just made.
        assertEquals(responseId, respond!!.responseId)
    }

    @Test
    fun `with the app closed, a reminder's tap opens the app at its call`() {
        val email = newEmail()
        val app = launchToSignIn()
        signUp(app, email)
        val call = GlobalContext.get().get<CreateCallUseCase>()(
            "Call Bob", null, false, null, null, CallResolution.Successful,
            getIsoDateTime(System.currentTimeMillis() + 60 * 60 * 1000), null,
            emptyList(), emptyList(), emptyList(), emptyList(), null
        ).blockingGet()
        // Destroying the activity leaves no MainActivity running for the tap to reach.
        app.pause().stop().destroy()
        settle()

        // The app is not running, so the system starts a new MainActivity with the tap's intent.
        val started = tapReminder(email, call.callId)
        // The tap's intent starts a new MainActivity from scratch.
        val reopened = Robolectric.buildActivity(MainActivity::class.java, started).setup().also { settle() }
        assertEquals(call.callId, reopened.awaitScreen<CallDetailsFragment>().requireArguments().getString("activityId"))
    }

    @Test
    fun `a new user's daily alert is on the workdays Monday to Friday`() {
        val app = launchToSignIn()
        signUp(app, newEmail())

        openSettings(app).clickRow(app.get().getString(R.string.notifications))
        app.awaitScreen<NotificationsFragment>()
        settle { app.form(R.id.recyclerview_notifications_form).childCount > 0 }
        // From Notifications the daily alert row opens a sub-screen that uses the same list id.
        app.form(R.id.recyclerview_notifications_form).clickRow(app.get().getString(R.string.daily_alert))
        app.awaitScreen("DailyAlertNotificationsFragment")
        settle { app.form(R.id.recyclerview_notifications_form).childCount > 0 }
        val workdays = app.form(R.id.recyclerview_notifications_form).row(app.get().getString(R.string.workdays))
        // The workdays row has to read Monday to Friday; on failure the message prints the row's
        // texts.
        assertTrue(workdays.texts().toString(), "Mon, Tue, Wed, Thu, Fri" in workdays.texts())
    }

    @Test
    fun `switching the task assignee alert and the event follow-up alert sends each toggle to analytics`() {
        val app = launchToSignIn()
        signUp(app, newEmail())
        // This build sends no analytics, so a tracker that keeps what it is handed stands in for the services.
        val sent = mutableListOf<AnalyticsEvent>()
        // Loads a module whose AnalyticsSender has a single tracker that appends every tracked
        // event to sent; the other calls do nothing.
        loadKoinModules(module { single { AnalyticsSender(listOf(object : AnalyticsTracker {
            override fun initData(userName: String, userId: String, userEmail: String) = Unit
            override fun trackEvent(event: AnalyticsEvent) { sent += event }
            override fun resetData() = Unit
            override fun finishSession() = Unit
        })) } })
        /** Taps the switch [label] on the notification sub-screen [row] opens, and waits for the toggle it should send. */
        fun toggle(row: String, screen: String, label: String, type: NotificationType) {
            // The Notifications list, which is scrolled row by row below.
            val list = app.form(R.id.recyclerview_notifications_form)
            // "Tasks" is also the title above its row, so the last row with the text is taken.
            (0 until list.adapter!!.itemCount).mapNotNull { list.scrollToPosition(it); settle(); list.findViewHolderForAdapterPosition(it)?.itemView }
                .last { row in it.texts() }.performClick()
            // Each row opens its own sub-screen, awaited by name.
            app.awaitScreen(screen)
            settle { app.form(R.id.recyclerview_notifications_form).childCount > 0 }
            val switch = app.form(R.id.recyclerview_notifications_form).switchOf(label)
            // The expected event carries the switch's new state, the inverse of its state before
            // the tap.
            val toggle = AnalyticsEvent.NotificationToggle(type.toString(), !switch.isChecked)
            switch.tap()
            // Waits until exactly that event has been tracked; the failure message lists all
            // tracked events.
            settle(shown = { sent.toString() }) { toggle in sent }
            // Back to Notifications so the next toggle starts from its list.
            app.get().onBackPressedDispatcher.onBackPressed()
            app.awaitScreen<NotificationsFragment>()
        }

        openSettings(app).clickRow(app.get().getString(R.string.notifications))
        app.awaitScreen<NotificationsFragment>()
        settle { app.form(R.id.recyclerview_notifications_form).childCount > 0 }
        // The task assignee switch in Tasks should send a TaskAssignee toggle.
        toggle(app.get().getString(R.string.tasks), "TaskNotificationsFragment", app.get().getString(R.string.task_assignee_change), NotificationType.TaskAssignee)
        // The event follow-up switch in Activities should send a FollowUp toggle.
        toggle(app.get().getString(R.string.activities), "ActivityNotificationsFragment", app.get().getString(R.string.event_followup_reminder), NotificationType.FollowUp)
    }
}
