/*
 * Inflates the shared recycler container once. Each setTags call resets the decorations and adds
 * padding to the right of and below each chip. It then installs a flexbox layout manager and a new
 * adapter with one delegate for TagItem wrappers. The flexbox manager lays the chips out in rows,
 * and a row that runs out of width continues on the next line.
 */
package com.prilelin.client.common.platform.ui

import android.content.Context
import android.util.AttributeSet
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

/**
 * A deal's tags as chips that wrap onto new lines.
 */
class DealTagsView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    class TagItem(val tag: TagEntity) : HeterogeneousAdapter.Item

    init {
        inflate(context, R.layout.customview_recycler_container, this)
    }

    fun setTags(tags: List<TagEntity>) {
        // The non-null assertion throws if the inflated layout lacks recyclerview_container.
        val rv = findViewById<RecyclerView>(R.id.recyclerview_container)!!
        // Repeated calls must not stack the padding decoration.
        rv.removeItemDecorations()
        rv.addItemDecoration(PaddingItemDecoration(rightPadding = 8, bottomPadding = 12))
        // A flexbox manager created from a context lays items in rows that wrap by default.
        rv.layoutManager = FlexboxLayoutManager(rv.context)
        val adapter = HeterogeneousAdapter()
        adapter.addDelegate(
            adapterDelegate<TagItem, HeterogeneousAdapter.Item>(R.layout.item_contact_tag) {
                val tagNameTv = findViewById<TextView>(R.id.textview_itemcontanttag_tag_name)
                bind {
                    // Zero shrink keeps each tag at its full width, so tags wrap instead of
                    // squeezing.
                    (itemView.layoutParams as FlexboxLayoutManager.LayoutParams).flexShrink = 0f
                    tagNameTv.text = item.tag.tagName
                }
            }
        )
        // Items are set before the adapter is attached, so the first layout already has all tags.
        adapter.setItems(tags.map { TagItem(it) })
        rv.adapter = adapter
    }
}
