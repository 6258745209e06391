/*
 * Inflates the given layout id for a suggestion row with the parent's context, without attaching
 * it to the parent.
 */
package com.prilelin.client.features.choosecontacts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

object SuggestionItemInflater : (ViewGroup, Int) -> View {
    override fun invoke(parent: ViewGroup, layoutId: Int): View {
        return LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
    }
}
