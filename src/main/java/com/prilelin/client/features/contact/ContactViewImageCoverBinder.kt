/*
 * Loads the model's hqAvatarUrl into the cover ImageView with Glide, blurring it unless the
 * contact is a person with a real avatar.
 */
package com.prilelin.client.features.contact

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.prilelin.client.common.platform.glide.BlurTransformation
import kotlinx.isDefaultAvatar

class ContactViewImageCoverBinder(
    private val cover: ImageView
) : (ContactView.ViewModel) -> Unit {

    override fun invoke(model: ContactView.ViewModel) {
        // Only a person with a real avatar gets an unblurred cover
        if (!model.isCompany && model.avatarUrl.isNotEmpty() && !model.avatarUrl.isDefaultAvatar()) {
            // The check reads avatarUrl while the load uses hqAvatarUrl, so the two fields decide
            // different things.
            Glide.with(cover.context)
                .load(model.hqAvatarUrl)
                .into(cover)
        } else {
            // Companies, an empty avatarUrl and a default avatar all land here; the image is still
            // loaded from hqAvatarUrl but blurred with COVER_BLUR_RADIUS.
            Glide.with(cover.context)
                .load(model.hqAvatarUrl)
                .apply(RequestOptions().transform(
                    BlurTransformation.Builder(cover.context)
                        .blurRadius(ContactView.COVER_BLUR_RADIUS)
                        .build()
                ))
                .into(cover)
        }
    }
}
