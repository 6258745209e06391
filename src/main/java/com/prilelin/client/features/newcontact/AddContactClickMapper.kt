/*
 * Maps any Unit click signal to the single AddContactClicked event.
 */
package com.prilelin.client.features.newcontact

internal object AddContactClickMapper : Function1<Unit, NewContactView.UiEvent.AddContactClicked> {

    override fun invoke(unit: Unit) = NewContactView.UiEvent.AddContactClicked
}
