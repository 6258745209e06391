/*
 * Reports two models as equal for the avatar when both avatarUrl and fullName match, the two model
 * fields the avatar binder reads.
 */
package com.prilelin.client.features.contact

object ContactViewImageAvatarSame : (ContactView.ViewModel, ContactView.ViewModel) -> Boolean {

    override fun invoke(state: ContactView.ViewModel, newState: ContactView.ViewModel): Boolean =
        state.avatarUrl == newState.avatarUrl &&
            state.fullName == newState.fullName

}
