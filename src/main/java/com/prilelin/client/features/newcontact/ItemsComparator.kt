/*
 * Compares the old and new item lists with the equalTo extension. Other view-model fields do not
 * affect the result.
 */
package com.prilelin.client.features.newcontact

import kotlinx.collections.equalTo

internal object ItemsComparator : Function2<NewContactView.ViewModel, NewContactView.ViewModel, Boolean> {

    override fun invoke(state: NewContactView.ViewModel, newState: NewContactView.ViewModel) = state.items.equalTo(newState.items)
}
