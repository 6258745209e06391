/*
 * Scrolls the page so the search field and the area below it come into view.
 */
package com.prilelin.client.features.webformrespond.page

import androidx.core.widget.NestedScrollView

internal class ScrollToSuggestionsRunnable(
    private val detailsView: WebformRespondDetailsView,
    private val scrollView: NestedScrollView
) : Runnable {
    override fun run() {
        // The scroll only happens while the suggestions list's bottom edge is 0. It stops any
        // fling, then targets the sum of two bottoms: for example, 400 plus 120 gives a scroll y
        // of 520.
        if (detailsView.listContactSuggestions.bottom == 0) {
            scrollView.fling(0)
            scrollView.smoothScrollTo(
                0,
                detailsView.viewExistingContacts.bottom + detailsView.editSearchContacts.bottom
            )
        }

    }
}
