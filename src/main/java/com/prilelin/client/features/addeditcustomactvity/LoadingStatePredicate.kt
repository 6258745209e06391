/*
 * Selects the view model's isLoading flag as a reusable (ViewModel) -> Boolean function.
 */
package com.prilelin.client.features.addeditcustomactvity

object LoadingStatePredicate : (AddEditCustomActivityView.ViewModel) -> Boolean {
    override fun invoke(it: AddEditCustomActivityView.ViewModel) = it.isLoading
}
