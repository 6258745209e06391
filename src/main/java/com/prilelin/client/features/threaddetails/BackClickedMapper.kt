/*
 * Turns every Unit emission into the single BackClicked UI event, ignoring the input.
 */
package com.prilelin.client.features.threaddetails

internal object BackClickedMapper : (Unit) -> ThreadDetailsView.UiEvent.BackClicked {

    override fun invoke(it: Unit): ThreadDetailsView.UiEvent.BackClicked {
        return ThreadDetailsView.UiEvent.BackClicked
    }
}
