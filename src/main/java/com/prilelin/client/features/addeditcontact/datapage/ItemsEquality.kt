/*
 * Treats two page view models as equal when their item lists match under equalTo, so a difference
 * in any other view model field is not seen.
 */
package com.prilelin.client.features.addeditcontact.datapage

import kotlinx.collections.equalTo

internal object ItemsEquality : (AddEditContactDataPageView.ViewModel, AddEditContactDataPageView.ViewModel) -> Boolean {
    override fun invoke(
        state: AddEditContactDataPageView.ViewModel,
        newState: AddEditContactDataPageView.ViewModel
    ): Boolean = state.items.equalTo(newState.items)

}
