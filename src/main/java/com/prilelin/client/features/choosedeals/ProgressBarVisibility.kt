/*
 * Shows or hides a trailing ProgressBarItem in the adapter as the loading-more flag changes, and
 * notifies the adapter of that single insert or removal.
 */
package com.prilelin.client.features.choosedeals

import androidx.recyclerview.widget.RecyclerView
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter

private class ProgressBarVisibility(
    private val adapter: HeterogeneousAdapter,
    private val recyclerView: RecyclerView
) : (Boolean) -> Unit {

    override fun invoke(isLoadingMore: Boolean) {
        // A spinner is added only when the flag is true and the last item is not one already; the
        // list then scrolls to it.
        if (isLoadingMore && adapter.items.lastOrNull() !is ChooseDealsView.ProgressBarItem) {
            val items = adapter.items
            adapter.accept(items + ChooseDealsView.ProgressBarItem)
            adapter.notifyItemInserted(adapter.items.size - 1)
            recyclerView.smoothScrollToPosition(adapter.itemCount - 1)
        } else if (adapter.items?.lastOrNull() is ChooseDealsView.ProgressBarItem) {
            adapter.accept(adapter.items.dropLast(1))
            // After dropLast the old last index equals the new size: for example, five items with
            // the spinner at index 4 leave size 4.
            adapter.notifyItemRemoved(adapter.items.size)
        }
    }
}
