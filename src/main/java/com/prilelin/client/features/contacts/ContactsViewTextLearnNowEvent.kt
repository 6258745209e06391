/*
 * Maps a Unit click signal to ShareViaPromotionClicked, the same event that
 * ContactsViewSharePromotionEvent produces.
 */
package com.prilelin.client.features.contacts

    internal object ContactsViewTextLearnNowEvent : (Unit) -> ContactsView.UiEvent.ShareViaPromotionClicked {
        override fun invoke(it: Unit): ContactsView.UiEvent.ShareViaPromotionClicked =
            ContactsView.UiEvent.ShareViaPromotionClicked
    }
