/*
 * Fills the header cover either with a blurred copy of the contact's avatar or with a flat cover
 * colour.
 */
package com.prilelin.client.features.newcontact

import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.glide.BlurTransformation

import kotlinx.isDefaultAvatar

internal class CoverBinder(private val imageView: ImageView) : Function1<NewContactView.ViewModel, Unit> {

    override fun invoke(model: NewContactView.ViewModel) {
        // Glide loads only a non-empty URL that isDefaultAvatar rejects. An empty or default
        // avatar falls through to the plain colour.
        if (model.avatarUrl.isNotEmpty() && !model.avatarUrl.isDefaultAvatar()) {
            Glide.with(imageView.context)
                .load(model.avatarUrl)
                .apply(RequestOptions().transform(BlurTransformation.Builder(imageView.context).blurRadius(8f).build()))
                .into(imageView)
        } else {
            imageView.setBackgroundColor(ContextCompat.getColor(imageView.context, R.color.cpv_person_cover))
        }
    }
}
