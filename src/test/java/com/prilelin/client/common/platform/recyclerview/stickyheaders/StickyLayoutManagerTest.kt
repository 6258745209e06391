/*
 * Lays out a RecyclerView driven by StickyLayoutManager in a frame ten rows tall and records each
 * header the sticky listener attaches, as header text and adapter position. The default items are
 * two groups: "Overdue" at position 0 with 20 rows, then "Today" at 21 with 20 rows, 42 items in
 * all. After each scroll the tests lay out and draw again, then compare the recorded list.
 */
package com.prilelin.client.common.platform.recyclerview.stickyheaders

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.stickyheaders.exposed.StickyHeaderListener
import com.prilelin.client.domain.entities.TaskGroupType
import com.prilelin.client.features.tasks.HeaderGroupItem
import com.prilelin.client.features.tasks.headerGroupDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StickyLayoutManagerTest {

    /**
     * Header implements StickyHeaderItem and Row only Item; TextDelegate tells the two apart by
     * type.
     */
    private data class Header(override val id: String) : StickyHeaderItem
    private data class Row(override val id: String) : StickyHeaderHeterogeneousAdapter.Item

    /**
     * One instance per kind, chosen by the header flag. Every row is a TextView ROW_HEIGHT tall
     * showing the item's id.
     */
    private class TextDelegate(private val header: Boolean) : AdapterDelegate<List<StickyHeaderHeterogeneousAdapter.Item>>() {
        override fun isForViewType(items: List<StickyHeaderHeterogeneousAdapter.Item>, position: Int) =
            (items[position] is Header) == header

        override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(TextView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW_HEIGHT)
            }) {}

        override fun onBindViewHolder(
            items: List<StickyHeaderHeterogeneousAdapter.Item>,
            position: Int,
            holder: RecyclerView.ViewHolder,
            payloads: MutableList<Any>
        ) {
            (holder.itemView as TextView).text = items[position].id
        }
    }

    private val attached = mutableListOf<Pair<String, Int>>()

    /**
     * A header from the tasks screen's delegate holds textview_itemtasksheader, while
     * TextDelegate's header view is itself the TextView, hence the fallback.
     */
    private fun headerText(headerView: View): String =
        (headerView.findViewById<TextView>(R.id.textview_itemtasksheader) ?: headerView as TextView).text.toString()

    /**
     * headers can be swapped so the second test runs the tasks screen's own header delegate over
     * the same rows.
     */
    private fun list(
        headers: AdapterDelegate<List<StickyHeaderHeterogeneousAdapter.Item>> = TextDelegate(header = true),
        items: List<StickyHeaderHeterogeneousAdapter.Item> =
            listOf(Header("Overdue")) + (1..20).map { Row("task $it") } +
                listOf(Header("Today")) + (21..40).map { Row("task $it") }
    ): Pair<RecyclerView, StickyHeaderHeterogeneousAdapter> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = StickyHeaderHeterogeneousAdapter().apply {
            addDelegate(headers)
            addDelegate(TextDelegate(header = false))
        }
        val recyclerView = RecyclerView(activity)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = StickyLayoutManager(activity, adapter).apply {
            elevateHeaders(true)
            setStickyHeaderListener(object : StickyHeaderListener {
                override fun headerAttached(headerView: View, adapterPosition: Int) {
                    attached += headerText(headerView) to adapterPosition
                }

                override fun headerDetached(headerView: View, adapterPosition: Int) {}
            })
        }
        activity.setContentView(FrameLayout(activity).apply {
            // 10 × 50 = 500 px high, so ten rows are in sight at a time.
            addView(recyclerView, FrameLayout.LayoutParams(400, 10 * ROW_HEIGHT))
        })
        // Overdue, then today: each group is a header and 20 rows
        adapter.accept(items)
        layout(recyclerView)
        return recyclerView to adapter
    }

    private fun layout(recyclerView: RecyclerView) {
        shadowOf(Looper.getMainLooper()).idle()
        // The list is measured and laid out at 400 × 500 and drawn into a bitmap, so the layout
        // manager places its views and the drawing work runs within the test.
        recyclerView.measure(
            View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(10 * ROW_HEIGHT, View.MeasureSpec.EXACTLY)
        )
        recyclerView.layout(0, 0, 400, 10 * ROW_HEIGHT)
        recyclerView.draw(Canvas(Bitmap.createBitmap(400, 10 * ROW_HEIGHT, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun `the group header stays on top while its rows scroll and the next group's header takes its place`() {
        val (recyclerView, adapter) = list()
        // The "Overdue" header is itself the top row, so nothing is attached yet.
        assertTrue("nothing sticks while the first header is in sight", attached.isEmpty())

        // 5 × 50 = 250 px: row 5 is at the top and "Overdue" has scrolled off, so it attaches at
        // position 0.
        recyclerView.scrollBy(0, 5 * ROW_HEIGHT)
        layout(recyclerView)
        assertEquals(listOf("Overdue" to 0), attached)

        // 1250 px in total puts item 25 on top. "Today", at position 21 (1050 px), is past, so it
        // takes the sticky place. 42 items are 2 headers plus 40 rows.
        recyclerView.scrollBy(0, 20 * ROW_HEIGHT)
        layout(recyclerView)
        assertEquals(listOf("Overdue" to 0, "Today" to 21), attached)
        assertEquals(42, adapter.itemCount)
    }

    @Test
    fun `the tasks list keeps its group header, as the tasks screen draws it, on top`() {
        val (recyclerView, _) = list(
            headers = headerGroupDelegate,
            items = listOf(HeaderGroupItem("overdue", TaskGroupType.Overdue)) + (1..20).map { Row("task $it") } +
                listOf(HeaderGroupItem("today", TaskGroupType.Today)) + (21..40).map { Row("task $it") }
        )
        // One jump to 1500 px puts item 30 on top, inside the "Today" group. Layout runs only
        // after the jump, so "Overdue" is never attached, and the header view shows "Today" for
        // TaskGroupType.Today although the item id is "today".
        recyclerView.scrollBy(0, 30 * ROW_HEIGHT)
        layout(recyclerView)

        assertEquals(listOf("Today" to 21), attached)
    }

    private companion object {
        const val ROW_HEIGHT = 50
    }
}
