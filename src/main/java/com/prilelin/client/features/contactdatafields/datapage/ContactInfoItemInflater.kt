/*
 * Inflates an info row layout into a detached view that takes layout params from the parent.
 */
package com.prilelin.client.features.contactdatafields.datapage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

object ContactInfoItemInflater : (ViewGroup, Int) -> View {
    override fun invoke(parent: ViewGroup, layoutId: Int): View =
        LayoutInflater.from(parent.context)
            .inflate(layoutId, parent, false)
}
