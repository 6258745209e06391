/*
 * Maps a Unit click on the avatar image to the ChangePhotoClicked event object.
 */
package com.prilelin.client.features.contact

object ContactViewImageAvatarChangePhotoClick : (Unit) -> ContactView.UiEvent.ChangePhotoClicked {
    override fun invoke(it: Unit): ContactView.UiEvent.ChangePhotoClicked {
        return ContactView.UiEvent.ChangePhotoClicked
    }
}
