/*
 * Edits the adapter's current list directly to show or remove a trailing ProgressBarItem, and
 * reports each change to the adapter by position. The last-item check keeps a repeated true from
 * adding a second progress row. A false when no progress row is present changes nothing.
 */
package com.prilelin.client.features.contacts

import androidx.recyclerview.widget.RecyclerView

import com.prilelin.client.common.platform.recyclerview.ProgressBarItem
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter

internal class ContactsListProgressItem(private val adapter: HeterogeneousAdapter,
                                        private val recyclerView: RecyclerView): (Boolean) -> Unit {
    override fun invoke(isLoadingMore: Boolean) {
        // Append a trailing progress item while loading more, drop it otherwise
        if (isLoadingMore && adapter.items.lastOrNull() !is ProgressBarItem) {
            adapter.accept(adapter.items + ProgressBarItem())

            // Once accept has run, the list has grown by one, so size - 1 is the new row's index;
            // with 10 contacts it is 10.
            adapter.notifyItemInserted(adapter.items.size - 1)
            // Scrolls to the last row so the progress item comes into view.
            recyclerView.smoothScrollToPosition(adapter.itemCount - 1)
        } else if (adapter.items?.lastOrNull() is ProgressBarItem) {
            adapter.accept(adapter.items.dropLast(1))
            // Reports the new size as the removed position, which is where the progress row was;
            // with 11 items shrinking to 10, position 10 is reported.
            adapter.notifyItemRemoved(adapter.items.size)
        }
    }
}
