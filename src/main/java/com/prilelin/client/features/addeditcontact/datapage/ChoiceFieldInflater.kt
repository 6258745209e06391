/*
 * Inflates the given layout using the parent's context and layout parameters, without attaching
 * the resulting view to the parent.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

private object ChoiceFieldInflater : (ViewGroup, Int) -> View {
    override operator fun invoke(parent: ViewGroup, layoutRes: Int): View =
        LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
}
