/*
 * Inflates the layout resource in the parent's context, applying its layout params while leaving
 * attachment to the caller.
 */
package com.prilelin.client.common.platform.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

object WorkflowPipelinesViewWorkflowItemInflater6: (ViewGroup, Int) -> View {
    override operator fun invoke(parent: ViewGroup, layoutId: Int): View {



        return LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
    }
}
