/*
 * Inflates the given layout with the parent's context and layout params but does not attach it,
 * leaving that to the caller.
 */
package com.prilelin.client.features.contactprivacy

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

internal object OwnerItemLayout : (ViewGroup, Int) -> View {
    override fun invoke(parent: ViewGroup, layoutId: Int): View =
        LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
}
