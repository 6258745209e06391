/*
 * Hands only the suggestions list of each received ViewModel to the adapter; the items list is not
 * passed along.
 */
package com.prilelin.client.features.choosecontacts

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.features.choosecontacts.ChooseContactsView.ViewModel

internal class SuggestionsAcceptor(private val adapter: HeterogeneousAdapter) : (ViewModel) -> Unit {
    override fun invoke(vm: ViewModel) {
        adapter.accept(vm.suggestions)
    }
}
