/*
 * Passes a view model only when its item list has at least one entry.
 */
package com.prilelin.client.features.contactprivacy

internal object NonEmptyItemsFilter : (ContactPrivacyView.ViewModel) -> Boolean {
    override fun invoke(viewModel: ContactPrivacyView.ViewModel): Boolean =
        viewModel.items.isNotEmpty()
}
