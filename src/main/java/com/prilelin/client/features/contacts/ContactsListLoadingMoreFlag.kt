package com.prilelin.client.features.contacts

import com.prilelin.client.features.contacts.ContactsView.ViewModel

internal object ContactsListLoadingMoreFlag: (ViewModel) -> Boolean {
    override fun invoke(p1: ViewModel): Boolean {
        // True while a further page of contacts is being loaded.
        return p1.isLoadingMore
    }
}
