/*
 * Returns true when the avatar URLs match. Unlike the avatar comparators, it does not compare the
 * full name.
 */
package com.prilelin.client.features.newcontact

internal object CoverAvatarComparator : Function2<NewContactView.ViewModel, NewContactView.ViewModel, Boolean> {

    override fun invoke(state: NewContactView.ViewModel, newState: NewContactView.ViewModel) = state.avatarUrl == newState.avatarUrl
}
