/*
 * Reduces a ViewModel to its isLoading flag alone.
 */
package com.prilelin.client.features.contactprivacy

internal object LoadingStateSelector : Function1<ContactPrivacyView.ViewModel, Boolean> {
    override fun invoke(viewModel: ContactPrivacyView.ViewModel): Boolean = viewModel.isLoading
}
