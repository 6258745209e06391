/*
 * Inflates a layout resource with the parent's context and returns the new view.
 */
package com.prilelin.client.features.addeditnewdeal

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

object ListFieldsInflater8 : (ViewGroup, Int) -> View {
    /**
     * Passing false leaves the view unattached, and the parent only supplies layout params.
     */
    override fun invoke(parent: ViewGroup, layoutRes: Int): View =
        LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
}
