/*
 * Treats two models as equal for the cover when avatarUrl, hqAvatarUrl and isCompany all match;
 * these are the fields the cover binder reads.
 */
package com.prilelin.client.features.contact

object ContactViewImageCoverSame : (ContactView.ViewModel, ContactView.ViewModel) -> Boolean {

    override fun invoke(state: ContactView.ViewModel, newState: ContactView.ViewModel): Boolean =
        state.avatarUrl == newState.avatarUrl &&
            state.hqAvatarUrl == newState.hqAvatarUrl &&
            state.isCompany == newState.isCompany

}
