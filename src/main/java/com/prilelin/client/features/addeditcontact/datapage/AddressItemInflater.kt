/*
 * Inflates the given layout with the parent's context and layout params but does not attach it, so
 * the caller does the attaching.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

object AddressItemInflater : (ViewGroup, Int) -> View {
    override fun invoke(
        parent: ViewGroup,
        layoutId: Int
    ): View = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
}
