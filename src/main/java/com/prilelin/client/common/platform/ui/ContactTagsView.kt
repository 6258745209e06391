/*
 * Shows a contact's tags as wrapping chips in a RecyclerView inflated from a shared container
 * layout, or a single add-tags button when the list is empty. setTags rebuilds the decorations,
 * layout manager and adapter on every call, so it can be called again for new data, and its
 * optional listener is attached to both tag text and the add button.
 */
package com.prilelin.client.common.platform.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.flexbox.FlexboxLayoutManager
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.domain.entities.TagEntity

class ContactTagsView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Data-free singleton marker that the second delegate renders as the add-tags button.
     */
    object AddTagsItem : HeterogeneousAdapter.Item

    class TagItem(
        val tag: TagEntity,
    ) : HeterogeneousAdapter.Item

    init {
        inflate(context, R.layout.customview_recycler_container, this)
    }

    fun setTags(tags: List<TagEntity>, itemClickListener: (() -> Unit)? = null) {
        val rv = findViewById<RecyclerView>(R.id.recyclerview_container)!!
        // Clearing old decorations first keeps repeated setTags calls from stacking extra padding
        // around items.
        rv.removeItemDecorations()
        rv.addItemDecoration(PaddingItemDecoration(rightPadding = 8, bottomPadding = 12))
        // FlexboxLayoutManager places items left to right and wraps them onto new rows.
        rv.layoutManager = FlexboxLayoutManager(rv.context)
        val adapter = HeterogeneousAdapter()
        adapter.addDelegate(
            adapterDelegate<TagItem, HeterogeneousAdapter.Item>(R.layout.item_contact_tag) {
                val tagNameTv = findViewById<TextView>(R.id.textview_itemcontanttag_tag_name)
                // The listener is attached once per created view holder, not on every bind; with a
                // null listener the tags are not clickable.
                itemClickListener?.let { listener ->
                    tagNameTv.setOnClickListener { listener() }
                }
                bind {
                    val layoutParams = itemView.layoutParams as FlexboxLayoutManager.LayoutParams
                    // A shrink factor of 0 stops a long tag from being squeezed narrower to fit a
                    // row, so it moves to the next row instead.
                    layoutParams.flexShrink = 0f
                    tagNameTv.text = item.tag.tagName
                }
            }
        )
        adapter.addDelegate(
            adapterDelegate<AddTagsItem, HeterogeneousAdapter.Item>(R.layout.item_add_tags) {
                itemClickListener?.let { listener ->
                    findViewById<View>(R.id.button_itemaddtags_add_tags)
                            .setOnClickListener { listener() }
                }
            }
        )
        // With no tags, a single "add tags" item is shown instead
        adapter.setItems(if (tags.isNotEmpty()) tags.map { TagItem(it) } else listOf(AddTagsItem))
        // Each call installs a fresh adapter, replacing whatever adapter the RecyclerView held
        // before.
        rv.adapter = adapter
    }
}
