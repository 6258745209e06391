/*
 * Maps a Unit click signal to the ShareViaPromotionClicked UI event singleton.
 */
package com.prilelin.client.features.contacts

// Actions
    internal object ContactsViewSharePromotionEvent : (Unit) -> ContactsView.UiEvent.ShareViaPromotionClicked {
        override fun invoke(it: Unit) = ContactsView.UiEvent.ShareViaPromotionClicked
    }
