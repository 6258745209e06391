/*
 * Returns a selector that reads the view model's isLoading flag as a Boolean.
 */
package com.prilelin.client.features.addeditdeal

internal fun GroupProgressIsLoading(): (AddEditDealView.ViewModel) -> Boolean {
    return AddEditDealView.ViewModel::isLoading
}
