/*
 * Shows or hides an avatar view from a boolean; hiding uses INVISIBLE rather than GONE, so the
 * view keeps its layout space.
 */
package com.prilelin.client.features.customactivitydetails

import android.view.View
import com.prilelin.client.common.platform.ui.AvatarView

internal class AvatarVisibilityUpdater(private val avatarView: AvatarView) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        avatarView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }
}
