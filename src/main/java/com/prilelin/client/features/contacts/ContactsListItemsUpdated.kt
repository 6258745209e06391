/*
 * Replaces the adapter's items with each view model's item list. Once the adapter signals
 * completion through its callback, the RecyclerView's item decorations are invalidated, so they
 * are recomputed for the new rows.
 */
package com.prilelin.client.features.contacts

import androidx.recyclerview.widget.RecyclerView

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.features.contacts.ContactsView.ViewModel

internal class ContactsListItemsUpdated(private val recyclerView: RecyclerView,
                                        private val adapter: HeterogeneousAdapter)
    : (ViewModel) -> Unit {
    override fun invoke(model: ViewModel) {
        // Posting queues the update on the RecyclerView's message queue instead of running it
        // inside this call.
        recyclerView.post {
            adapter.accept(model.items) {
                recyclerView.invalidateItemDecorations()
            }
        }
    }
}
