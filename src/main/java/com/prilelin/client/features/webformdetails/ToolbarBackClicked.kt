/*
 * Maps each Unit input to the BackClicked event of the details view.
 */
package com.prilelin.client.features.webformdetails

internal object ToolbarBackClicked : Function1<Unit, WebformDetailsView.UiEvent.BackClicked>{
    override fun invoke(it: Unit) = WebformDetailsView.UiEvent.BackClicked
}
