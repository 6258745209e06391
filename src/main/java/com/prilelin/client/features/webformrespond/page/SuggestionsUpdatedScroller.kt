package com.prilelin.client.features.webformrespond.page

import androidx.core.widget.NestedScrollView

/**
 * Reacts to a new view model by scheduling a `ScrollToSuggestionsRunnable` on the suggestions
 * list.
 */
internal class SuggestionsUpdatedScroller(
    private val detailsView: WebformRespondDetailsView,
    private val scrollView: NestedScrollView
) : (WebformRespondDetailsView.ViewModel) -> Unit {
    /**
     * Posting runs the scroll check later on the UI thread, not inside this callback. The model
     * itself is ignored.
     */
    override fun invoke(model: WebformRespondDetailsView.ViewModel) {
        detailsView.listContactSuggestions.post(ScrollToSuggestionsRunnable(detailsView, scrollView))
    }
}
