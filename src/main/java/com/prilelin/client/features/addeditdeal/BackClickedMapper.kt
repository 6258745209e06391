/*
 * Builds a function that ignores its Unit input and always yields the BackClicked event.
 */
package com.prilelin.client.features.addeditdeal

internal fun BackClickedMapper(): (Unit) -> AddEditDealView.UiEvent.BackClicked {
    return { AddEditDealView.UiEvent.BackClicked }
}
