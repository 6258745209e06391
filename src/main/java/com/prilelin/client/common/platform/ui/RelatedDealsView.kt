/*
 * Shows deal names in a single flex line inside a RecyclerView, which is inflated from a shared
 * container layout. Each setDeals call rebuilds the decorations, layout manager and adapter. It
 * then wraps new deals and regular deals in separate item types and passes them to a two-delegate
 * adapter. Both delegates use the same item layout and bind only the name.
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
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.name

class RelatedDealsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        FrameLayout.inflate(context, R.layout.customview_recycler_container, this)
    }

    fun setDeals(deals: List<DealEntity>, newDeals: List<NewDealEntity>) {
        val recycler = findViewById<RecyclerView>(R.id.recyclerview_container)
        // Clearing old decorations first stops repeated setDeals calls from stacking padding.
        recycler.removeItemDecorations()
        recycler.addItemDecoration(PaddingItemDecoration(topPadding = 8, rightPadding = 8))

        recycler.layoutManager = FlexboxLayoutManager(recycler.context).apply {
            // Limits the flex layout to one line, so deals that don't fit are not shown.
            maxLine = MAX_DEALS_LINE
        }

        recycler.adapter = HeterogeneousAdapter().apply {
            addDelegate(adapterDelegate<DealItem, HeterogeneousAdapter.Item>(R.layout.item_related_deal) {
                val textView = findViewById<TextView>(R.id.textview_itemrelateddeal_name)
                bind {
                    val layoutParams = itemView.layoutParams as FlexboxLayoutManager.LayoutParams
                    // flexShrink 0 keeps each item at its natural width instead of squeezing it to
                    // fit the line.
                    layoutParams.flexShrink = 0f
                    textView.text = item.deal.name
                }
            })

            addDelegate(adapterDelegate<NewDealItem, HeterogeneousAdapter.Item>(R.layout.item_related_deal) {
                val textView = findViewById<TextView>(R.id.textview_itemrelateddeal_name)
                bind {
                    val layoutParams = itemView.layoutParams as FlexboxLayoutManager.LayoutParams
                    layoutParams.flexShrink = 0f
                    textView.text = item.deal.name
                }
            })

            // New deals come first. For example, two new deals and three deals give five items,
            // with the new ones at positions 0 and 1.
            setItems(newDeals.map(::NewDealItem) + deals.map(::DealItem))
        }
    }

    /**
     * Separate wrapper types let the adapter choose a delegate by item class, even though both
     * delegates bind the same way.
     */
    class DealItem(val deal: DealEntity) : HeterogeneousAdapter.Item

    class NewDealItem(val deal: NewDealEntity) : HeterogeneousAdapter.Item

    private companion object {
        const val MAX_DEALS_LINE = 1
    }
}
