/*
 * Inflates the show-more row layout from the parent's context without attaching it, leaving
 * attachment to the caller while the parent still provides the layout parameters.
 */
package com.prilelin.client.features.webformdetails

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class ShowMoreItemInflater : (ViewGroup, Int) -> @JvmWildcard View {

    override fun invoke(parent: ViewGroup, layoutId: Int): View {
        return LayoutInflater
            .from(parent.context)
            .inflate(layoutId, parent, false)
    }
}
