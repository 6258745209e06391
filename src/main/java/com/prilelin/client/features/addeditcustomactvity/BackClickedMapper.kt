/*
 * Maps every Unit emission, such as a click signal, to the single BackClicked event object.
 */
package com.prilelin.client.features.addeditcustomactvity

object BackClickedMapper : (Unit) -> AddEditCustomActivityView.UiEvent.BackClicked {
    override fun invoke(it: Unit) = AddEditCustomActivityView.UiEvent.BackClicked
}
