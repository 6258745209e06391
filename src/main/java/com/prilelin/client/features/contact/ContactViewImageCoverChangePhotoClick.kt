/*
 * Maps a Unit click on the cover image to the same ChangePhotoClicked event that the avatar emits.
 */
package com.prilelin.client.features.contact

object ContactViewImageCoverChangePhotoClick : (Unit) -> ContactView.UiEvent.ChangePhotoClicked {
    override fun invoke(it: Unit): ContactView.UiEvent.ChangePhotoClicked {
        return ContactView.UiEvent.ChangePhotoClicked
    }
}
