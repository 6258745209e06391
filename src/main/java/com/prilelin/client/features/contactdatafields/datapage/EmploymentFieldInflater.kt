/*
 * Inflates the given layout resource using the parent's context and layout params, leaving
 * attachment to the caller.
 */
package com.prilelin.client.features.contactdatafields.datapage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

internal object EmploymentFieldInflater : Function2<ViewGroup, Int, View> {
    override fun invoke(parent: ViewGroup, layoutRes: Int): View =
        LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
}
