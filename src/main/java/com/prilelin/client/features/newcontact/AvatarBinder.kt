/*
 * Draws the large avatar from the model's avatar URL and full name, passing the fixed arguments 45
 * and 20 to setAvatar.
 */
package com.prilelin.client.features.newcontact

import com.prilelin.client.common.platform.ui.AvatarView

internal class AvatarBinder(private val avatarView: AvatarView) : Function1<NewContactView.ViewModel, Unit> {

    override fun invoke(model: NewContactView.ViewModel) {
        avatarView.setAvatar(model.avatarUrl, model.fullName, 45, 20)
    }
}
