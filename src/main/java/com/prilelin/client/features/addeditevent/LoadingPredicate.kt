/*
 * Reads the view model's isLoading flag as a plain boolean test.
 */
package com.prilelin.client.features.addeditevent

object LoadingPredicate : (AddEditEventView.ViewModel) -> Boolean {

    override fun invoke(model: AddEditEventView.ViewModel): Boolean {
        return model.isLoading
    }
}
