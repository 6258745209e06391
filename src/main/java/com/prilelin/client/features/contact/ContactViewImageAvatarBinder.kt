/*
 * Draws the large avatar from the model's avatarUrl and fullName, taking text size and corner
 * radius from the ContactView constants; ContactViewImageAvatarSame compares just those two model
 * fields.
 */
package com.prilelin.client.features.contact

import com.prilelin.client.common.platform.ui.AvatarView

class ContactViewImageAvatarBinder(
    private val avatar: AvatarView
) : (ContactView.ViewModel) -> Unit {

    override fun invoke(model: ContactView.ViewModel) = with(avatar) {
        setAvatar(
            avatarUrl = model.avatarUrl,
            name = model.fullName,
            textSize = ContactView.AVATAR_TEXT_SIZE,
            cornerRadius = ContactView.AVATAR_CORNER_RADIUS
        )
    }
}
