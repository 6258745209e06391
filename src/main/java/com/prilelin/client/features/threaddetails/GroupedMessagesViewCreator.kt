/*
 * Inflates the layout resource whose id is the view type, using the parent only for layout params
 * and not attaching the view to it.
 */
package com.prilelin.client.features.threaddetails

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

internal class GroupedMessagesViewCreator : (ViewGroup, Int) -> View {

    override operator fun invoke(parent: ViewGroup, viewType: Int): View {
        val context = parent.context
        return LayoutInflater
            .from(context)
            .inflate(viewType, parent, false)
    }
}
