/*
 * Treats a signals page view model as empty only when it has no items and is not loading.
 */
package com.prilelin.client.features.socialinfo.signals.page

internal object SignalsPageViewEmptyListPredicate : Function1<SignalsPageView.ViewModel,
        Boolean> {
    override fun invoke(viewModel: SignalsPageView.ViewModel): Boolean {
        // An empty item list while loading gives false.
        return viewModel.items.isEmpty() &&
                !viewModel.isLoading
    }
}
