/*
 * Draws the small avatar from avatarUrl and fullName with SMALL_AVATAR_CORNER_RADIUS;
 * ContactViewSmallAvatarSame compares exactly those two fields.
 */
package com.prilelin.client.features.contact

import com.prilelin.client.common.platform.ui.AvatarView

class ContactViewSmallAvatarBinder(
    private val avatar: AvatarView
) : (ContactView.ViewModel) -> Unit {

    // The text size is left at its default
    override fun invoke(model: ContactView.ViewModel) = with(avatar) {
        setAvatar(
            avatarUrl = model.avatarUrl,
            name = model.fullName,
            cornerRadius = ContactView.SMALL_AVATAR_CORNER_RADIUS
        )
    }
}
