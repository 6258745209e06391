/*
 * Returns the view model's isSaveAvailable flag, unchanged, as a predicate result.
 */
package com.prilelin.client.features.addeditevent

object SaveAvailablePredicate : (AddEditEventView.ViewModel) -> Boolean {

    override fun invoke(model: AddEditEventView.ViewModel): Boolean {
        return model.isSaveAvailable
    }
}
