/*
 * True when both the avatar URL and the user name match, the only view-model fields
 * UserAvatarUpdater reads.
 */
package com.prilelin.client.features.taskdetails

object UserAvatarStateUnchanged : (TaskDetailsView.ViewModel, TaskDetailsView.ViewModel) -> Boolean {
    override fun invoke(state: TaskDetailsView.ViewModel, newState: TaskDetailsView.ViewModel): Boolean {
        return (state.currentUserAvatar == newState.currentUserAvatar) && (state.currentUserName == newState.currentUserName)
    }
}
