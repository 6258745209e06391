/*
 * Shows the overlay in exactly the cases where the cover binder blurs: a company, an empty
 * avatarUrl, or a default avatar.
 */
package com.prilelin.client.features.contact

import kotlinx.isDefaultAvatar

object ContactViewImageCoverOverlayVisible : (ContactView.ViewModel) -> Boolean {

    override fun invoke(it: ContactView.ViewModel): Boolean =
        it.avatarUrl.isDefaultAvatar() || it.avatarUrl.isEmpty() || it.isCompany

}
