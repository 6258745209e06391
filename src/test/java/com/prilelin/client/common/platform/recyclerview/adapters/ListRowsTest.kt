package com.prilelin.client.common.platform.recyclerview.adapters

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilelin.client.common.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ListRowsTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun shown(adapter: RecyclerView.Adapter<*>): RecyclerView {
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            this.adapter = adapter
        }
        activity.setContentView(FrameLayout(activity).apply { addView(list, FrameLayout.LayoutParams(400, 1200)) })
        return laidOut(list)
    }

    private fun laidOut(list: RecyclerView): RecyclerView {
        list.measure(
            View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY)
        )
        list.layout(0, 0, 400, 1200)
        return list
    }

    private fun rowTexts(list: RecyclerView, textId: Int) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(textId).text.toString() }

    @Test
    fun `a shown menu or picker list redraws its rows when it is given a shorter list`() {
        val menu = IconedTextAdapter<OptionsMenuItem>()
        menu.acceptItems(listOf("Open", "Mute", "Delete").map { OptionsMenuItem(it, text = it) })
        val menuList = shown(menu)
        menu.acceptItems(listOf(OptionsMenuItem("Open", text = "Open")))
        assertEquals(listOf("Open"), rowTexts(laidOut(menuList), R.id.textview_itemiconedtext_name))

        val picker = SimpleTextAdapter<SimpleTextItem>()
        picker.acceptItems(listOf("New", "Won", "Lost").map(::SimpleTextItem))
        val pickerList = shown(picker)
        picker.acceptItems(listOf(SimpleTextItem("Won")))
        assertEquals(listOf("Won"), rowTexts(laidOut(pickerList), R.id.textview_itemsimpletext))
    }

}
