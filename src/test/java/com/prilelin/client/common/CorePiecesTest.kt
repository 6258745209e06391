/*
 * Runs the pieces under every screen in a bare FragmentActivity under Robolectric. TitleFragment
 * registers its TitleView as a lifecycle observer and hands view creation to it, so the tests can
 * count how often the view binds across a back-stack round trip. Other tests read Fragment
 * arguments back, follow a SharedFeature listener through its fragment's life, serialise Request
 * and Related with a Gson that knows SerializeNull, and print a ten-day span. Fragment commits are
 * asynchronous, so the main looper is idled after each one.
 */
package com.prilelin.client.common

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.prilelin.client.common.platform.argument
import com.prilelin.client.common.platform.argumentNotNull
import com.prilelin.client.common.platform.didSet
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.DeleteActivitySharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateMessageSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.common.vendor.gson.SerializeNull
import com.prilelin.client.common.vendor.gson.SerializeNullTypeAdapterFactory
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.datetime.getPeriodBetweenDates
import com.prilelin.client.domain.datetime.getWorkflowPeriodBetweenDates
import com.prilelin.client.domain.entities.ScreenType
import io.reactivex.rxkotlin.addTo
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The pieces every screen stands on: the MVI view's binding to its Fragment's view, the Fragment
 * argument delegates, the shared events between screens, the Gson setup for SerializeNull and the
 * printed length of a span.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CorePiecesTest {

    /**
     * binds counts calls to bindViews. The subscription to states is made when title is assigned,
     * so each new root view gets its own subscription.
     */
    class TitleView : MviCoreView<String, String>() {
        var binds = 0
        /**
         * The block receives the TextView assigned to title and subscribes it to states, keeping
         * the subscription in disposeBag.
         */
        private var title: TextView by didSet { textView ->
            states.subscribe { textView.text = it }.addTo(disposeBag)
        }

        /**
         * container!! requires a parent; the fragment always passes its container.
         */
        override fun createView(inflater: LayoutInflater, container: ViewGroup?): View = TextView(container!!.context)

        override fun bindViews(rootView: View) {
            binds++
            title = rootView as TextView
        }
    }

    class TitleFragment : Fragment() {
        /**
         * One TitleView per fragment, kept while the fragment's view is destroyed and recreated,
         * so the binds count carries over a back-stack round trip.
         */
        val mviView = TitleView()
        /**
         * name may be null; screenType and ids must be set before they are read. The second test
         * reads name back from the arguments Bundle under the key "name".
         */
        var name: String? by argument()
        var screenType: ScreenType by argumentNotNull()
        var ids: List<String> by argumentNotNull()

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            lifecycle.addObserver(mviView)
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            mviView.createView(inflater, container)
    }

    /**
     * Only owner_id and Related.note carry SerializeNull, so one object shows marked and unmarked
     * nulls side by side, also one level down.
     */
    data class Request(
        @SerializeNull @SerializedName("owner_id") val ownerId: String?,
        val notes: String?,
        val related: Related?
    )

    data class Related(@SerializeNull val note: String?, val name: String?)

    /**
     * setup() drives the activity to resumed, so each transaction can complete once the looper is
     * idled.
     */
    private val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    private val activity = controller.get().apply {
        setContentView(FrameLayout(this).apply { id = CONTAINER })
    }

    /**
     * Replaces whatever fragment is in CONTAINER, optionally on the back stack, and idles so the
     * commit has run before the test reads views.
     */
    private fun show(fragment: Fragment, backStack: Boolean = false) {
        activity.supportFragmentManager.beginTransaction().replace(CONTAINER, fragment)
            .apply { if (backStack) addToBackStack(null) }
            .commit()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun `a view binds its widgets once its fragment shows, and again for the new view after the back stack`() {
        val first = TitleFragment().apply { screenType = ScreenType.Edit; ids = listOf("1") }
        show(first)
        // "Deal" reaches the TextView through the states subscription made in bindViews.
        first.mviView.accept("Deal")
        assertEquals(1, first.mviView.binds)
        assertEquals("Deal", (first.view as TextView).text.toString())

        // On the back stack, the first fragment loses its view but stays alive. popBackStack
        // recreates that view, so bindViews runs a second time, and the new TextView must show
        // "Deal" again without a new accept.
        show(TitleFragment().apply { screenType = ScreenType.Add; ids = emptyList() }, backStack = true)
        activity.supportFragmentManager.popBackStack()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(2, first.mviView.binds)
        assertEquals("Deal", (first.view as TextView).text.toString())
    }

    @Test
    fun `fragment arguments keep what newInstance set`() {
        // The arguments are set before the fragment is added and must read back unchanged after
        // the transaction.
        val fragment = TitleFragment().apply { name = "Ann"; screenType = ScreenType.Custom; ids = listOf("a", "b") }
        show(fragment)

        assertEquals("Ann", fragment.name)
        assertEquals(ScreenType.Custom, fragment.screenType)
        assertEquals(listOf("a", "b"), fragment.ids)
        assertEquals("Ann", fragment.requireArguments().getString("name"))
    }

    @Test
    fun `a screen hears the shared events sent under its id while it lives, also from the back stack`() {
        val listener = TitleFragment().apply { screenType = ScreenType.Edit; ids = emptyList() }
        show(listener)
        val shared = SharedFeature()
        val heard = mutableListOf<String>()
        // The listener is tied to the fragment's lifecycle and hears only events for the id
        // "deal".
        shared.setSharedEventListener("deal", listener) { id, event -> heard += "$id:${event::class.simpleName}" }

        // Trace: the "deal" delete is heard, the "other" delete is not. The update is heard while
        // the fragment sits on the back stack. After the activity is destroyed, the last delete is
        // not heard, which leaves two entries.
        shared.accept(DeleteActivitySharedEvent("deal"))
        shared.accept(DeleteActivitySharedEvent("other"))
        show(TitleFragment().apply { screenType = ScreenType.Add; ids = emptyList() }, backStack = true)
        shared.accept(UpdateMessageSharedEvent("deal", "m1"))
        controller.pause().stop().destroy()
        shared.accept(DeleteActivitySharedEvent("deal"))

        assertEquals(listOf("deal:DeleteActivitySharedEvent", "deal:UpdateMessageSharedEvent"), heard)
    }

    @Test
    fun `fields marked SerializeNull are sent as null, other nulls are left out`() {
        // No serializeNulls() on the builder, so only fields marked SerializeNull are written as
        // null.
        val gson = GsonBuilder().registerTypeAdapterFactory(SerializeNullTypeAdapterFactory()).create()

        // With everything null only owner_id stays. A null marked field is written after the other
        // fields, as the second case shows, while a non-null owner_id comes first in declaration
        // order, as in the third.
        assertEquals("{\"owner_id\":null}", gson.toJson(Request(null, null, null)))
        assertEquals(
            "{\"notes\":\"n\",\"related\":{\"note\":null},\"owner_id\":null}",
            gson.toJson(Request(null, "n", Related(null, null)))
        )
        assertEquals(
            "{\"owner_id\":\"u1\",\"related\":{\"note\":\"x\",\"name\":\"Bo\"}}",
            gson.toJson(Request("u1", null, Related("x", "Bo")))
        )
    }

    @Test
    fun `a span of ten days prints as ten days, the full weeks counted in`() {
        // DateTime(2024, 1, 5, 9, 0) plus ten days must print "10d " and "10 days " with a
        // trailing space, not split into a week and days.
        val start = DateTime(2024, 1, 5, 9, 0)

        assertEquals("10d ", getPeriodBetweenDates(start.millis, start.plusDays(10).millis))
        assertEquals("10 days ", getWorkflowPeriodBetweenDates(start.millis, start.plusDays(10).millis))
    }

    private companion object {
        /**
         * View id of the activity's container, the target of every replace.
         */
        const val CONTAINER = 4242
    }
}
