/*
 * Draws the small avatar from the model's URL and full name, passing textSize 8 and leaving
 * setAvatar's other optional parameters at their defaults.
 */
package com.prilelin.client.features.newcontact

import com.prilelin.client.common.platform.ui.AvatarView

internal class SmallAvatarBinder(private val avatarView: AvatarView) : Function1<NewContactView.ViewModel, Unit> {

    override fun invoke(model: NewContactView.ViewModel) {
        avatarView.setAvatar(model.avatarUrl, model.fullName, textSize = 8)
    }
}
