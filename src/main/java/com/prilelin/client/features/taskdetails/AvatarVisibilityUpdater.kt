/*
 * Shows the user avatar when the flag is true and makes it INVISIBLE otherwise, so the avatar's
 * layout space is kept.
 */
package com.prilelin.client.features.taskdetails

import android.view.View

import com.prilelin.client.common.platform.ui.AvatarView

class AvatarVisibilityUpdater(private val userAvatar: AvatarView) : (Boolean) -> Unit {
    override fun invoke(hasAvatarOrName: Boolean) {
        userAvatar.visibility = if (hasAvatarOrName) View.VISIBLE else View.INVISIBLE
    }
}
