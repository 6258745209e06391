/*
 * Two page states are equal when their item lists match under equalTo; no other view model field
 * is compared.
 */
package com.prilelin.client.features.contactdatafields.datapage

import kotlinx.collections.equalTo

/**
 * Сравнение состояний
 */
object ContactDataViewModelEquality: (ContactDataPageView.ViewModel, ContactDataPageView.ViewModel) -> Boolean {
    override fun invoke(state: ContactDataPageView.ViewModel, newState: ContactDataPageView.ViewModel): Boolean =
        state.items.equalTo(newState.items)
}
