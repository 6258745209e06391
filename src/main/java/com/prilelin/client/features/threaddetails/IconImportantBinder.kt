/*
 * Shows a yellow star when the flag is true and a grey one otherwise, loading the drawable with
 * the view's activity as context.
 */
package com.prilelin.client.features.threaddetails

import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.prilelin.client.common.R

internal class IconImportantBinder(
  private val imageView: ImageView,
  private val threadDetailsView: ThreadDetailsView
) : (Boolean) -> Unit {
  override fun invoke(isImportant: Boolean) {
    imageView.setImageDrawable(
      ContextCompat.getDrawable(
        threadDetailsView.activity,
        if (isImportant) R.drawable.ic_star_yellow else R.drawable.ic_star_grey
      )
    )
  }
}
