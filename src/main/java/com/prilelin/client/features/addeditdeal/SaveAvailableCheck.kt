/*
 * Returns a selector that reads the view model's isSaveAvailable flag as a Boolean.
 */
package com.prilelin.client.features.addeditdeal

internal fun SaveAvailableCheck(): (AddEditDealView.ViewModel) -> Boolean {
    return AddEditDealView.ViewModel::isSaveAvailable
}
