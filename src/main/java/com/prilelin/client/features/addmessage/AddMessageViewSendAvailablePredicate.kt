/*
 * Reads the view model's send-available flag for use as a state predicate.
 */
package com.prilelin.client.features.addmessage

object AddMessageViewSendAvailablePredicate : (AddMessageView.ViewModel) -> Boolean {

    override operator fun invoke(it: AddMessageView.ViewModel): Boolean {
        return it.isSendAvailable
    }
}
