/*
 * Shows or hides the user avatar view according to a boolean flag.
 */
package com.prilelin.client.features.calldetails

import android.view.View

import com.prilelin.client.common.platform.ui.AvatarView

/**
 * Sets visibility of User Avatar View.
 */
internal class AvatarVisibilitySetter(private val avatarView: AvatarView) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        // INVISIBLE rather than GONE keeps the avatar's layout space when it is hidden.
        avatarView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }
}
