/*
 * Inflates the given layout with the parent's context and layout params but does not attach it,
 * since list row views must not be attached here.
 */
package com.prilelin.client.features.choosedeals

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

private object ItemViewInflater : (ViewGroup, Int) -> View {

    override fun invoke(parent: ViewGroup, layoutId: Int) =
        LayoutInflater
            .from(parent.context)
            .inflate(layoutId, parent, false)
}
