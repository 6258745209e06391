/*
 * Returns true when both the avatar URL and the full name are equal. All other view-model fields
 * are ignored.
 */
package com.prilelin.client.features.newcontact

internal object AvatarStateComparator : Function2<NewContactView.ViewModel, NewContactView.ViewModel, Boolean> {

    override fun invoke(state: NewContactView.ViewModel, newState: NewContactView.ViewModel) = state.avatarUrl == newState.avatarUrl && state.fullName == newState.fullName
}
