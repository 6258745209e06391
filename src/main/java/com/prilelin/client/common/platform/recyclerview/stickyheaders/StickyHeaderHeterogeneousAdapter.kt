package com.prilelin.client.common.platform.recyclerview.stickyheaders

import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter
import io.reactivex.functions.Consumer

/**
 * Adapter of the lists whose group headers stick to the top (see StickyLayoutManager). Items are
 * replaced at once, so `items` is the new list right after accept; the rows that are
 * [StickyHeaderItem]s are the headers.
 */
class StickyHeaderHeterogeneousAdapter : ListDelegationAdapter<List<StickyHeaderHeterogeneousAdapter.Item>>(),
    Consumer<List<StickyHeaderHeterogeneousAdapter.Item>> {

    init {
        items = emptyList()
    }

    fun addDelegate(delegate: AdapterDelegate<List<Item>>) {
        delegatesManager.addDelegate(delegate)
    }

    override fun accept(newItems: List<Item>) {
        items = newItems
        notifyDataSetChanged()
    }

    fun acceptItems(newItems: List<Item>) = accept(newItems)

    // items is set in init and on every accept, so callers read it as a non-null list.
    override fun getItems(): List<Item> = super.getItems()!!

    interface Item {
        val id: String
    }
}
