/*
 * Treats two models as equal for the cover overlay when avatarUrl and isCompany match, the only
 * fields the overlay binder's color choice reads.
 */
package com.prilelin.client.features.contact

object ContactViewImageCoverOverlaySame : (ContactView.ViewModel, ContactView.ViewModel) -> Boolean {

    override fun invoke(state: ContactView.ViewModel, newState: ContactView.ViewModel): Boolean =
        state.avatarUrl == newState.avatarUrl &&
            state.isCompany == newState.isCompany

}
