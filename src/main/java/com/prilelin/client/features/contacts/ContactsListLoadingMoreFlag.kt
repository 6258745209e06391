package com.prilelin.client.features.contacts

import com.prilelin.client.features.contacts.ContactsView.ViewModel

internal object ContactsListLoadingMoreFlag: (ViewModel) -> Boolean {
    override fun invoke(viewModel: ViewModel): Boolean {
        // True while a further page of contacts is being loaded.
        return viewModel.isLoadingMore
    }
}
