/*
 * Inflates the given layout resource with the parent's context and returns the new view without
 * attaching it to parent.
 */
package com.prilelin.client.features.socialinfo.signals.page

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

internal object SignalFollowViewInflater : Function2<ViewGroup, Int, View> {
    override fun invoke(parent: ViewGroup, layoutResourceId: Int): View {
        // Passing parent with attachToRoot false lets the parent's layout params apply while the
        // view stays unattached.
        return LayoutInflater.from(parent.context).inflate(layoutResourceId, parent,
                false)
    }
}
