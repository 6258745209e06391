/*
 * Maps every scroll-state-and-model pair to the single LoadMoreContactsRequested event without
 * reading the pair. Whether a request should happen is decided wherever the pairs are filtered
 * before this mapping.
 */
package com.prilelin.client.features.contacts

import com.prilelin.client.features.contacts.ContactsView.UiEvent
import com.prilelin.client.features.contacts.ContactsView.ViewModel

internal object ContactsListLoadMoreRequest: (Pair<Int, ViewModel>) -> UiEvent.LoadMoreContactsRequested {
    override fun invoke(scrollStateAndState: Pair<Int, ViewModel>): UiEvent.LoadMoreContactsRequested {
        return UiEvent.LoadMoreContactsRequested
    }
}
