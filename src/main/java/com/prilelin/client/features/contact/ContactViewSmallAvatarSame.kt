/*
 * Reports two models as equal for the small avatar when avatarUrl and fullName match, the only
 * model fields its binder reads.
 */
package com.prilelin.client.features.contact

object ContactViewSmallAvatarSame : (ContactView.ViewModel, ContactView.ViewModel) -> Boolean {

    override fun invoke(state: ContactView.ViewModel, newState: ContactView.ViewModel): Boolean =
        state.avatarUrl == newState.avatarUrl &&
            state.fullName == newState.fullName

}
