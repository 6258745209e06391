/*
 * Sets an ImageView's drawable from a form icon name, falling back to the generic form graph
 * drawable.
 */
package com.prilelin.client.features.webformdetails

import android.view.getFormLogoResourceId
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.prilelin.client.common.R

class FormIconApplier(
  private val view: ImageView
) : (String) -> Unit {

  override fun invoke(formIcon: String) {
    with(view) {
      // The fallback covers both a null resource id from getFormLogoResourceId and an id that
      // resolves to no drawable, so an unknown or empty name still gets the fallback.
      setImageDrawable(
        getFormLogoResourceId(formIcon)
          ?.let { iconId ->
            ContextCompat.getDrawable(context, iconId)
              ?: ContextCompat.getDrawable(context, R.drawable.ic_form_graph)
          }
          ?: ContextCompat.getDrawable(context, R.drawable.ic_form_graph)
      )
    }
  }
}
