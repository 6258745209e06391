/*
 * Pushes a view model's items into the heterogeneous adapter. It passes a DecorationInvalidator as
 * the callback, so item decorations can be recomputed for the new list.
 */
package com.prilelin.client.features.choosecontacts

import androidx.recyclerview.widget.RecyclerView
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter

class ContactsListUpdater(
    private val adapter: HeterogeneousAdapter,
    private val recyclerView: RecyclerView
) : (ChooseContactsView.ViewModel) -> Unit {

    override fun invoke(model: ChooseContactsView.ViewModel) {

        adapter.accept(model.items, DecorationInvalidator(recyclerView))

    }

}
