/*
 * Inflates the given layout resource with the parent's context and returns the view without
 * attaching it to the parent.
 */
package com.prilelin.client.features.editdealdatafields

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

object UserFieldItemInflater : (ViewGroup, Int) -> View {

    override fun invoke(parent: ViewGroup, layoutResourceId: Int) = LayoutInflater.from(parent.context).inflate(layoutResourceId, parent, false)
}
