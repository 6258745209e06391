/*
 * Pushes the current user's avatar and name from a view model state into an avatar view, using the
 * text size and corner radius constants declared on the details view.
 */
package com.prilelin.client.features.customactivitydetails

import com.prilelin.client.common.platform.ui.AvatarView

internal class AvatarUpdater(private val avatarView: AvatarView) : (CustomActivityDetailsView.ViewModel) -> Unit {
    override fun invoke(state: CustomActivityDetailsView.ViewModel) {
        avatarView.setAvatar(
            state.currentUserAvatar,
            state.currentUserName,
            CustomActivityDetailsView.AVATAR_TEXT_SIZE,
            CustomActivityDetailsView.AVATAR_CORNER_RADIUS
        )
    }
}
