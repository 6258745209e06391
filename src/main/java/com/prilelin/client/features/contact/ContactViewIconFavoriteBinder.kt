/*
 * Shows the favorite state as a star icon in an ImageView, yellow when true and white when false.
 */
package com.prilelin.client.features.contact

import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.prilelin.client.common.R

class ContactViewIconFavoriteBinder(
    private val imageView: ImageView
) : (Boolean) -> Unit {

    override fun invoke(isFavorite: Boolean) =
        imageView.setImageDrawable(
            ContextCompat.getDrawable(
                imageView.context,
                if (isFavorite) R.drawable.ic_star_circle_yellow else R.drawable.ic_star_circle_white
            )
        )
}
