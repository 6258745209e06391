/*
 * Maps a Unit value to the single BackClicked UI event.
 */
package com.prilelin.client.features.contactprivacy

private object ToBackClicked : Function1<Unit, ContactPrivacyView.UiEvent.BackClicked> {
    override fun invoke(it: Unit) = ContactPrivacyView.UiEvent.BackClicked
}
