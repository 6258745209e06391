/*
 * Selects the view model's isSaveAvailable flag as a reusable (ViewModel) -> Boolean function.
 */
package com.prilelin.client.features.addeditcustomactvity

object SaveAvailablePredicate : (AddEditCustomActivityView.ViewModel) -> Boolean {
    override fun invoke(it: AddEditCustomActivityView.ViewModel) = it.isSaveAvailable
}
