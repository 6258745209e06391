/*
 * Inflates the given history-row layout with the parent's context and layout params, without
 * attaching it to the parent.
 */
package com.prilelin.client.features.workflows

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

object FinalWorkflowsItemInflater : (ViewGroup, Int) -> View {
    override fun invoke(parent: ViewGroup, layoutRes: Int): View {
        return LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
    }
}
