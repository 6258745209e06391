/*
 * Builds a BoardView with two columns under Robolectric and drags a card between them using touch
 * events built by hand. StageAdapter shows each pair's text in a TextView ROW_HEIGHT tall and uses
 * the pair's Long as the item id. The board listener records each drag end as column and row
 * before and after. The test then checks that record, both adapters' lists and the moved item's
 * id.
 */
package com.prilelin.client.dragboard

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BoardViewTest {

    private class StageAdapter(items: List<Pair<Long, String>>) :
        DragItemAdapter<Pair<Long, String>, RecyclerView.ViewHolder>(items) {

        /**
         * The id travels with the item, so after the move id 2 must be found at row 1 of the
         * second column.
         */
        override fun getUniqueItemId(position: Int): Long = itemList[position].first

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(TextView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW_HEIGHT)
            }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = itemList[position].second
        }
    }

    private val ended = mutableListOf<List<Int>>()
    private val focused = mutableListOf<Int>()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun layout(view: View) {
        idle()
        view.measure(
            View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY)
        )
        view.layout(0, 0, WIDTH, HEIGHT)
        idle()
    }

    /**
     * Every event of one gesture carries the same downTime, with the current time as its event
     * time.
     */
    private fun event(downTime: Long, action: Int, x: Float, y: Float): MotionEvent =
        MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)

    @Test
    fun `a lead dragged to the next stage column is moved there and reported`() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val board = BoardView(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(board, FrameLayout.LayoutParams(WIDTH, HEIGHT)) })
        board.setColumnSnapPosition(BoardView.ColumnSnapPosition.LEFT)
        board.setBoardListener(object : BoardView.BoardListenerAdapter() {
            override fun onItemDragEnded(fromColumn: Int, fromRow: Int, toColumn: Int, toRow: Int) {
                ended += listOf(fromColumn, fromRow, toColumn, toRow)
            }

            override fun onFocusedColumnChanged(oldColumn: Int, newColumn: Int) {
                focused += newColumn
            }
        })
        val lead = StageAdapter(listOf(1L to "Ann", 2L to "Bob", 3L to "Cid"))
        val qualified = StageAdapter(listOf(4L to "Dan"))
        board.addColumn(ColumnProperties.Builder.newBuilder(lead).setLayoutManager(LinearLayoutManager(activity)).build())
        board.addColumn(ColumnProperties.Builder.newBuilder(qualified).setLayoutManager(LinearLayoutManager(activity)).build())
        layout(board)
        layout(board)

        // Long press on "Bob" (second row of the first column), then carry it onto the second
        // column below its only lead, and let go.
        val down = SystemClock.uptimeMillis()
        // 100 × 1.5 = 150 px, the middle of the second row (100–200 px), which holds "Bob".
        val y = ROW_HEIGHT * 1.5f
        board.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 100f, y))
        // Moving the looper past the long-press timeout, plus a margin, is what starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200L))
        // The x of the second column is its RecyclerView's grandparent's left edge, plus 20 px to
        // land inside it.
        val secondColumnX = board.getRecyclerView(1).let { (it.parent.parent as View).left + 20f }
        // y = 300 px lies below "Dan", the column's only row (0–100 px), so the drop goes at row
        // 1.
        board.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, secondColumnX, ROW_HEIGHT * 3f))
        board.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, secondColumnX, ROW_HEIGHT * 3f))
        idle()

        // One drag end, from column 0 row 1 to column 1 row 1.
        assertEquals(listOf(listOf(0, 1, 1, 1)), ended)
        assertEquals(listOf("Ann", "Cid"), lead.itemList.map { it.second })
        assertEquals(listOf("Dan", "Bob"), qualified.itemList.map { it.second })
        assertEquals(2L, (board.getAdapter(1) as StageAdapter).getUniqueItemId(1))
    }

    private companion object {
        /**
         * A 1000 × 1200 board with 100 px rows.
         */
        const val WIDTH = 1000
        const val HEIGHT = 1200
        const val ROW_HEIGHT = 100
    }
}
