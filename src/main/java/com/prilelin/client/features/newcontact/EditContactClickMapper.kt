/*
 * Maps any Unit click signal to the single EditContactClicked event.
 */
package com.prilelin.client.features.newcontact

internal object EditContactClickMapper : Function1<Unit, NewContactView.UiEvent.EditContactClicked> {

    override fun invoke(unit: Unit) = NewContactView.UiEvent.EditContactClicked
}
