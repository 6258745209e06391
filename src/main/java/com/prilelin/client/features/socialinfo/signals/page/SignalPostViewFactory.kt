/*
 * Inflates the given layout resource with the parent's context for a post row and returns the view
 * without attaching it to the parent.
 */
package com.prilelin.client.features.socialinfo.signals.page

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

internal object SignalPostViewFactory : (ViewGroup, Int) -> View {
    override fun invoke(parent: ViewGroup, layoutRes: Int): View =
        LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
}
