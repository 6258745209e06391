/*
 * True if the current user has a non-empty avatar or a non-empty name; false only when both are
 * empty.
 */
package com.prilelin.client.features.taskdetails

object HasUserAvatarOrName : (TaskDetailsView.ViewModel) -> Boolean {
    override fun invoke(state: TaskDetailsView.ViewModel): Boolean {
        return state.currentUserAvatar.isNotEmpty() || state.currentUserName.isNotEmpty()
    }
}
