/*
 * Inflates a layout id with the parent's context and layout params, without attaching it; the
 * caller adds it.
 */
package com.prilelin.client.features.threaddetails

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

object ItemViewInflater : (ViewGroup, Int) -> View {
  override fun invoke(
    parent: ViewGroup,
    layoutId: Int
  ): View = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
}
