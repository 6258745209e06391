/*
 * Sets the cover's background color from the contact kind and the avatar state. The three branches
 * cover every model, so some color is set on each call.
 */
package com.prilelin.client.features.contact

import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.prilelin.client.common.R
import kotlinx.isDefaultAvatar

class ContactViewImageCoverOverlayBinder(
    private val cover: ImageView
) : (ContactView.ViewModel) -> Unit {

    override fun invoke(model: ContactView.ViewModel) {
        when {
            // Companies are matched first, so the later branches only ever see persons.
            model.isCompany ->
                cover.setBackgroundColor(ContextCompat.getColor(cover.context, R.color.cpv_company_cover))

            // Since && binds tighter than ||, a default avatar matches this branch on its own;
            // companies are already caught above, so this means a person with an empty or default
            // avatar.
            !model.isCompany && model.avatarUrl.isEmpty() || model.avatarUrl.isDefaultAvatar() ->
                cover.setBackgroundColor(ContextCompat.getColor(cover.context, R.color.cpv_person_cover))

            // Reached only by a person whose avatarUrl is neither empty nor default, such as an
            // uploaded photo.
            !model.isCompany && model.avatarUrl.isNotEmpty() ->
                cover.setBackgroundColor(ContextCompat.getColor(cover.context, R.color.cpv_avatar_background))
        }
    }
}
