/*
 * Inflates the given layout id with the parent's context, passing false so the view is returned
 * unattached to the parent.
 */
package com.prilelin.client.features.addeditnewdeal

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

object EditableFieldItemInflater : (ViewGroup, Int) -> View {
    override fun invoke(parent: ViewGroup, layoutId: Int): View {
        return LayoutInflater.from(parent.context).inflate(
            layoutId, parent, false
        )
    }
}
