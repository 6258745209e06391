/*
 * Inflates a layout id using the parent's context and layout params, leaving the view unattached
 * for the caller.
 */
package com.prilelin.client.features.choosecontacts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

object AddWithoutContactItemInflater : (ViewGroup, Int) -> View {
    override fun invoke(parent: ViewGroup, layoutId: Int): View {
        return LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
    }
}
