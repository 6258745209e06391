/*
 * Builds the contact bio screen by inflating a layout and then assigning three views in bindViews,
 * whose didSet blocks wire each view to the reactive streams. Toolbar navigation clicks become
 * BackClicked events on uiEvents. The list and the empty-list text both observe states: the list
 * takes new adapter items and the text shows only when there are none. ListPaddingDecoration gives
 * runs of adjacent ContactBioItems shared padding and backgrounds, and every subscription goes
 * into disposeBag.
 */
package com.prilelin.client.features.contactbio

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.dip
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.didSet
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo

class ContactBioView(activity: AppCompatActivity) : MviCoreView<ContactBioView.UiEvent, ContactBioView.ViewModel>() {

    /**
     * Runs when bindViews assigns the toolbar: it becomes the activity's action bar and each
     * navigation click is sent as BackClicked.
     */
    private var toolbar by didSet<Toolbar> {
        activity.setSupportActionBar(it)
        it.navigationClicks()
            .map { UiEvent.BackClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    private var listDescriptions by didSet<RecyclerView> {
        // Existing decorations are cleared before ListPaddingDecoration is added, so its offsets
        // are not applied twice.
        it.removeItemDecorations()
        it.addItemDecoration(ListPaddingDecoration)
        val adapter = HeterogeneousAdapter().apply {
            addDelegate(
                adapterDelegate<ContactBioItem, HeterogeneousAdapter.Item>(R.layout.item_contact_bio) {
                    val textValue = findViewById<TextView>(com.prilelin.client.common.R.id.textview_itemcontactbio_value)
                    val textType = findViewById<TextView>(com.prilelin.client.common.R.id.textview_itemcontactbio_type)

                    bind {
                        textValue.text = item.value
                        // capitalize only uppercases the first character of the type label.
                        textType.text = item.type.capitalize()
                    }
                }
            )

            // equalTo compares the old and new item lists, so an equal list does not reset the
            // adapter items.
            states
                .distinctUntilChanged { prev, next -> prev.items equalTo next.items }
                .subscribe { items = it.items }
                .addTo(disposeBag)
        }

        it.adapter = adapter
    }

    private var textEmptyList by didSet<View> {
        // The empty-list text is visible when items is empty; otherwise RxBinding's visibility
        // consumer hides it, using GONE by default.
        states
            .map { it.items.isEmpty() }
            .subscribe(it.visibility())
            .addTo(disposeBag)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_contact_bio, container, false)

    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_contactbio)
        listDescriptions = rootView.findViewById(R.id.recyclerview_contactbio_list_descriptions)
        textEmptyList = rootView.findViewById(R.id.textview_contactbio_empty_list)
    }

    data class ViewModel(val items: List<HeterogeneousAdapter.Item>)

    sealed class UiEvent {
        object BackClicked : UiEvent()
    }

    class ContactBioItem(val value: String, val type: String) : HeterogeneousAdapter.Item

    // Consecutive bio items are drawn as one bordered block with dividers between them.
    object ListPaddingDecoration : PaddingItemDecoration(6, 14, 6, 14) {

        /**
         * Worked example with [header, bio, bio, bio]: index 1 has outer top padding and the
         * top-rounded background; index 2 has no vertical padding and the sides-bordered
         * background; index 3 has outer bottom padding and the bottom-rounded background.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val currentIndex = parent.getChildAdapterPosition(view)
            val adapter = parent.adapter as HeterogeneousAdapter
            // getOrNull turns neighbours outside the list into null, so the first and last rows
            // count as having non-bio neighbours and get outer padding.
            val isIsolated =
                adapter.items.getOrNull(currentIndex - 1) !is ContactBioItem && adapter.items.getOrNull(currentIndex + 1) !is ContactBioItem
            val previousIsListItem = adapter.items.getOrNull(currentIndex - 1) is ContactBioItem
            val nextIsListItem = adapter.items.getOrNull(currentIndex + 1) is ContactBioItem

            outRect.left = view.dip(leftPadding)
            outRect.top = view.dip(if (isIsolated || !previousIsListItem) topPadding else 0)
            outRect.right = view.dip(rightPadding)
            outRect.bottom = view.dip(if (isIsolated || !nextIsListItem) bottomPadding else 0)

            // Only bio items get a background here; other item types keep their own.
            if (adapter.items.getOrNull(currentIndex) is ContactBioItem) {
                view.background = ContextCompat.getDrawable(
                    parent.context,
                    when {
                        isIsolated -> R.drawable.background_rounded_full_bordered
                        !previousIsListItem -> R.drawable.background_rounded_top_bordered
                        !nextIsListItem -> R.drawable.background_rounded_botom_bordered_with_top_divider
                        else -> R.drawable.background_sides_bordered_with_top_divider
                    }
                )
            }
        }
    }
}
