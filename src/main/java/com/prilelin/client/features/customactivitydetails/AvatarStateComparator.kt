/*
 * Two view model states count as equal here when both the avatar and the user name match; every
 * other field is ignored.
 */
package com.prilelin.client.features.customactivitydetails

internal object AvatarStateComparator : (CustomActivityDetailsView.ViewModel, CustomActivityDetailsView.ViewModel) -> Boolean {
    override fun invoke(state: CustomActivityDetailsView.ViewModel, newState: CustomActivityDetailsView.ViewModel): Boolean {
        return state.currentUserAvatar == newState.currentUserAvatar &&
                state.currentUserName == newState.currentUserName
    }
}
