/*
 * Inflates a row view from the given layout resource with the parent's context and leaves it
 * unattached, so the parent's layout params apply without adding it.
 */
package com.prilelin.client.features.contactprivacy

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

private object HintItemViewCreator : Function2<ViewGroup, Int, View> {
    override fun invoke(parent: ViewGroup, layoutRes: Int): View {
        return LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
    }
}
