/*
 * Shows a mixed list of Item objects in a RecyclerView, where registered AdapterDelegates pick how
 * each item is drawn. New lists go through AsyncListDiffer, which diffs them off the main thread
 * with DiffUtilCallback before committing. Because the adapter is an RxJava Consumer, a stream of
 * lists can feed it directly. Delegates have to be registered before items are set so that every
 * item has one to handle it.
 */
package com.prilelin.client.common.platform.recyclerview.adapters

import androidx.recyclerview.widget.DiffUtil

import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.hannesdorfmann.adapterdelegates4.AsyncListDifferDelegationAdapter

import io.reactivex.functions.Consumer

class HeterogeneousAdapter(diffUtilCallback: DiffUtil.ItemCallback<Item> = DiffUtilCallback) :
  AsyncListDifferDelegationAdapter<HeterogeneousAdapter.Item>(diffUtilCallback), Consumer<List<HeterogeneousAdapter.Item>> {

  fun addDelegate(delegate: AdapterDelegate<List<Item>>) {
    delegatesManager.addDelegate(delegate)
  }

  operator fun plusAssign(delegate: AdapterDelegate<List<Item>>) = addDelegate(delegate)

  override fun accept(newItems: List<Item>) {
    setItems(newItems)
  }

  /**
   * The commitCallback runs only after the new list has been diffed and committed, so it can
   * safely read the updated items.
   */
  fun accept(newItems: List<Item>, commitCallback: Runnable) {
    setItems(newItems, commitCallback)
  }

  object DiffUtilCallback : DiffUtil.ItemCallback<Item>() {

    override fun areItemsTheSame(oldItem: Item, newItem: Item): Boolean {
      // The runtime class alone decides identity. Two items of one class are therefore the same
      // item, and a change between them shows up as a content update rather than a move.
      return oldItem.javaClass == newItem.javaClass
    }

    override fun areContentsTheSame(oldItem: Item, newItem: Item): Boolean {
      // This relies on equals, so data-class items compare by all their constructor properties.
      return oldItem == newItem
    }
  }

  /**
   * A marker interface with no members: any class can join the list by implementing it.
   */
  interface Item
}
