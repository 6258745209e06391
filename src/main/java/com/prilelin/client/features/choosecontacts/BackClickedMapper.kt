/*
 * Turns each toolbar navigation click, which carries only Unit, into the BackClicked UI event.
 */
package com.prilelin.client.features.choosecontacts

import com.prilelin.client.features.choosecontacts.ChooseContactsView.UiEvent

internal object BackClickedMapper : (Unit) -> UiEvent.BackClicked {
    override fun invoke(it: Unit): UiEvent.BackClicked = UiEvent.BackClicked
}
