/*
 * Reads the view model's loading flag for use as a state predicate.
 */
package com.prilelin.client.features.addmessage

object AddMessageViewLoadingPredicate : (AddMessageView.ViewModel) -> Boolean {

    override operator fun invoke(it: AddMessageView.ViewModel): Boolean {
        return it.isLoading
    }
}
