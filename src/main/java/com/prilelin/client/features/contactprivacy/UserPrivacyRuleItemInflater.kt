/*
 * Builds a row view from a layout id with the parent's context; passing false returns it
 * unattached, while still using the parent for layout params.
 */
package com.prilelin.client.features.contactprivacy

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

internal object UserPrivacyRuleItemInflater : Function2<ViewGroup, Int, View> {
    override fun invoke(parent: ViewGroup, layoutId: Int): View =
            LayoutInflater.from(parent.context)
                    .inflate(layoutId, parent, false)
}
