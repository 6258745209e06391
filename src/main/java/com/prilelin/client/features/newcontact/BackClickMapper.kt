/*
 * Maps any Unit click signal to the single BackClicked event.
 */
package com.prilelin.client.features.newcontact

internal object BackClickMapper : Function1<Unit, NewContactView.UiEvent.BackClicked> {

    override fun invoke(unit: Unit) = NewContactView.UiEvent.BackClicked
}
