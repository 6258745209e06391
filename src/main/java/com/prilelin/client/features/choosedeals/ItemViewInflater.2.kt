package com.prilelin.client.features.choosedeals

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

internal object ItemViewInflater : (ViewGroup, Int) -> View {
  override fun invoke(parent: ViewGroup, layoutRes: Int): View {
    // Passing false inflates with the parent's layout params without attaching the view to it.
    return LayoutInflater
        .from(parent.context)
        .inflate(layoutRes, parent, false)
  }
}
