/*
 * Applies the same test as AvatarStateComparator: it returns true only when the avatar URL and the
 * full name both match.
 */
package com.prilelin.client.features.newcontact

internal object SmallAvatarStateComparator : Function2<NewContactView.ViewModel, NewContactView.ViewModel, Boolean> {

    override fun invoke(state: NewContactView.ViewModel, newState: NewContactView.ViewModel) = state.avatarUrl == newState.avatarUrl && state.fullName == newState.fullName
}
