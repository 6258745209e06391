/*
 * Maps each Unit emission, such as a back click, to BackClicked.
 */
package com.prilelin.client.features.dealdetails

internal object BackClickMapper : Function1<Unit, DealDetailsView.UiEvent.BackClicked> {

    override fun invoke(it: Unit) = DealDetailsView.UiEvent.BackClicked
}
