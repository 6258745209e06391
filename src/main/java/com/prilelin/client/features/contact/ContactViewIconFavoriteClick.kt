/*
 * Maps a Unit click signal on the favorite icon to the ContactFavoriteClicked event object.
 */
package com.prilelin.client.features.contact

object ContactViewIconFavoriteClick : (Unit) -> ContactView.UiEvent.ContactFavoriteClicked {
    override fun invoke(it: Unit): ContactView.UiEvent.ContactFavoriteClicked {
        return ContactView.UiEvent.ContactFavoriteClicked
    }
}
