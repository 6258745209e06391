package com.prilelin.client.features.calldetails

import com.prilelin.client.common.platform.ui.AvatarView

/**
 * Binds data from view model to User Avatar View.
 */
internal class AvatarBinder(private val avatarView: AvatarView) : (CallDetailsView.ViewModel) -> Unit {
    override fun invoke(model: CallDetailsView.ViewModel) {
        // Avatar and name are passed together, even when either is empty.
        avatarView.setAvatar(model.currentUserAvatar, model.currentUserName, CallDetailsView.AVATAR_TEXT_SIZE, CallDetailsView.AVATAR_CORNER_RADIUS)
    }
}
