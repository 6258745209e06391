package com.prilelin.client.features.calldetails

/**
 * Compares two states of ViewModel for equality in the fields that are displayed in the avatar.
 */
object AvatarStateEquality : (CallDetailsView.ViewModel, CallDetailsView.ViewModel) -> Boolean {
    /**
     * Only avatar and name are compared; any other field change still counts as equal.
     */
    override fun invoke(state: CallDetailsView.ViewModel, newState: CallDetailsView.ViewModel) =
        state.currentUserAvatar == newState.currentUserAvatar
            && state.currentUserName == newState.currentUserName
}
