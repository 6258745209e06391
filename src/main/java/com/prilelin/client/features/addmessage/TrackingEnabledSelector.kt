/*
 * Reads the trackingEnabled flag out of the add-message view model.
 */
package com.prilelin.client.features.addmessage

object TrackingEnabledSelector : (AddMessageView.ViewModel) -> Boolean {
    override fun invoke(viewModel: AddMessageView.ViewModel): Boolean = viewModel.trackingEnabled
}
