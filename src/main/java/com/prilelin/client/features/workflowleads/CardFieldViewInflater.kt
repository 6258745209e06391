/*
 * Inflates the layout resource passed as the view type without attaching it, so the parent only
 * supplies context and layout params.
 */
package com.prilelin.client.features.workflowleads

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

internal object CardFieldViewInflater : Function2<ViewGroup, Int, View> {
	override fun invoke(parent: ViewGroup, viewType: Int): View {
		return LayoutInflater.from(parent.context).inflate(viewType, parent, false)
	}
}
