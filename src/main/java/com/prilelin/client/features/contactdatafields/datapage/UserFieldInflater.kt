/*
 * Inflates a layout resource with the parent's context and layout params without attaching it; the
 * caller adds it.
 */
package com.prilelin.client.features.contactdatafields.datapage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

internal object UserFieldInflater : Function2<ViewGroup, Int, View> {
    override fun invoke(parent: ViewGroup, layoutRes: Int): View =
        LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
}
