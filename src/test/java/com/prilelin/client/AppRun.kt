package com.prilelin.client

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.prilelin.client.di.KEY_SERVER_URL
import com.prilelin.client.features.agenda.AgendaFragment
import com.prilelin.client.features.onboarding.OnboardingFragment
import com.prilelin.client.features.signin.SignInFragment
import com.prilelin.client.features.signup.SignUpFragment
import com.prilelin.client.main.MainActivity
import com.prilelin.client.stubs.server.NimbleServer
import okhttp3.mockwebserver.MockWebServer
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.UUID

/**
 * Runs the app as the launcher does, against the stand-in server on this machine: the server
 * starts first and the app's base URL setting points at it, so NimbleApplication, created by
 * Robolectric for each test, talks to it.
 */
object AppRun {
    lateinit var server: MockWebServer

    fun startServer() {
        server = NimbleServer.start()
        System.setProperty(KEY_SERVER_URL, "http://127.0.0.1:${server.port}/")
    }

    /** Each test gets its own application, so Koin starts again with it. */
    fun stop() {
        stopKoin()
    }

    val context: Context get() = RuntimeEnvironment.getApplication()

    /** MainActivity from the launcher intent, created, started and resumed. */
    fun launch(): ActivityController<MainActivity> {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { settle() }
    }

    /** Launches the app, walks the onboarding and signs a new user up through the sign-up screen. */
    fun signUp(): ActivityController<MainActivity> {
        val app = launch()
        app.awaitScreen<OnboardingFragment>()
        while (app.get().screen() is OnboardingFragment) {
            app.get().screen()!!.requireView().click(R.id.button_onboarding_next)
            settle()
        }
        app.awaitScreen<SignInFragment>().requireView().click(R.id.textview_signin_create_account)
        with(app.awaitScreen<SignUpFragment>().requireView()) {
            type(R.id.edittext_signup_first_name, "Ann")
            type(R.id.edittext_signup_last_name, "Lee")
            type(R.id.edittext_signup_email, "ann.${UUID.randomUUID().toString().take(8)}@example.com")
            type(R.id.edittext_signup_company, "Lee Ltd")
            type(R.id.edittext_signup_password, "Secret123")
            click(R.id.textview_signup_agreement)
            settle()
            click(R.id.textview_signup_sign_up)
        }
        app.awaitScreen<AgendaFragment>()
        return app
    }

    /** Launches the app with an account stored, walks the onboarding and waits for the Agenda that it opens on. */
    fun launchToAgenda(): ActivityController<MainActivity> {
        val app = launch()
        settle(shown = { app.shown() }) { app.get().screen() is AgendaFragment || app.get().screen() is OnboardingFragment }
        while (app.get().screen() is OnboardingFragment) {
            app.get().screen()!!.requireView().click(R.id.button_onboarding_next)
            settle()
        }
        app.awaitScreen<AgendaFragment>()
        return app
    }

    /** Lets the main thread and the app's background calls run until [done] holds. */
    fun settle(timeoutMs: Long = 10_000, shown: () -> String = { "" }, done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + timeoutMs
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
        } while (System.currentTimeMillis() < end)
        throw AssertionError("timed out; the app shows ${shown()}")
    }

    /** As settle, but runs the main thread's due tasks one at a time, so a list or loop that keeps it busy fails in [ms] and can't hang. */
    fun quiet(ms: Long = 10_000, done: () -> Boolean = { true }) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            if (!looper.isIdle) looper.runOneTask() else { Thread.sleep(30); if (looper.isIdle && done()) return }
        }
        throw AssertionError("the main thread did not idle within $ms ms")
    }

    /** At the end of [list] a finger drags it up, holds still and lifts: the list comes to rest there. */
    fun dragAtEnd(list: RecyclerView) {
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        quiet()
        val at = IntArray(2).also { list.getLocationInWindow(it) }
        val down = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 0L, MotionEvent.ACTION_MOVE to 10L, MotionEvent.ACTION_MOVE to 20L, MotionEvent.ACTION_MOVE to 1000L, MotionEvent.ACTION_UP to 1000L)
            .forEachIndexed { i, (action, time) ->
                list.rootView.dispatchTouchEvent(MotionEvent.obtain(down, down + time, action, at[0] + list.width / 2f, at[1] + list.height * 3 / 4f - minOf(i, 2) * 50f, 0))
            }
    }

    /**
     * Runs the main looper frame by frame (16 ms of clock each) for [ms] or until [done] holds, and
     * tells whether it held: for screens whose main looper never idles (the profiles lay themselves
     * out on every frame).
     */
    fun frames(ms: Long = 10_000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(10)
            if (done()) return true
        } while (System.currentTimeMillis() < end)
        return false
    }

    /** Lets the app run for [ms], for work that shows nothing when it is done (saves). */
    fun pause(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) settle()
    }

    fun MainActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.container)

    /** Waits until the screen on top is a [T]. */
    inline fun <reified T : Fragment> ActivityController<MainActivity>.awaitScreen(): T {
        settle(shown = { shown() }) { get().screen() is T }
        return get().screen() as T
    }

    /** Waits until the screen on top is the one named [name]. */
    fun ActivityController<MainActivity>.awaitScreen(name: String) {
        settle(shown = { shown() }) { get().screen()?.javaClass?.simpleName == name }
    }

    fun ActivityController<MainActivity>.shown(): String =
        "${get().screen()?.javaClass?.simpleName}: ${get().window.decorView.texts().filter { it.isNotBlank() }}"

    /** Sets the field's text and waits out the screens' 300 ms typing debounce. */
    fun View.type(id: Int, text: String) {
        findViewById<TextView>(id).text = text
        Thread.sleep(350)
        settle()
    }

    fun View.click(id: Int) {
        findViewById<View>(id).performClick()
    }

    /** Touches the middle of this view and lifts, as a finger does: the window hands the touch to whichever view takes it. The click it
     * makes runs when the main looper runs next. */
    fun View.tap() {
        val at = IntArray(2).also { getLocationInWindow(it) }
        val down = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            rootView.dispatchTouchEvent(MotionEvent.obtain(down, down, action, at[0] + width / 2f, at[1] + height / 2f, 0))
    }

    /** Texts of every shown TextView under this view, in layout order. */
    fun View.texts(): List<String> =
        if (this is TextView) listOf(text.toString())
        else if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() }
        else listOf()

    /** The row of a form list that shows [label], scrolled into view. */
    fun RecyclerView.row(label: String): View {
        for (position in 0 until (adapter?.itemCount ?: 0)) {
            scrollToPosition(position)
            settle()
            val row = findViewHolderForAdapterPosition(position)?.itemView ?: continue
            if (label in row.texts()) return row
        }
        throw AssertionError("no row $label")
    }

    fun RecyclerView.clickRow(label: String) {
        row(label).performClick()
    }
}
