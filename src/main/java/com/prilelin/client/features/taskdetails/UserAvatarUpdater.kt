/*
 * Redraws the current user's avatar from the view model's avatar URL and name, with text size and
 * corner radius taken from TaskDetailsView constants.
 */
package com.prilelin.client.features.taskdetails

import com.prilelin.client.common.platform.ui.AvatarView

class UserAvatarUpdater(private val userAvatar: AvatarView) : (TaskDetailsView.ViewModel) -> Unit {
    override fun invoke(state: TaskDetailsView.ViewModel) {
        userAvatar.setAvatar(
            avatarUrl = state.currentUserAvatar,
            name = state.currentUserName,
            textSize = TaskDetailsView.AVATAR_TEXT_SIZE,
            cornerRadius = TaskDetailsView.AVATAR_CORNER_RADIUS
        )
    }
}
