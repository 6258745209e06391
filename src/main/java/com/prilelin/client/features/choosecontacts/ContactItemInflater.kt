/*
 * Inflates an item layout against the RecyclerView parent without attaching it. The parent
 * supplies layout params, and the RecyclerView adds the view itself.
 */
package com.prilelin.client.features.choosecontacts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

object ContactItemInflater : (ViewGroup, Int) -> View {

    override fun invoke(parent: ViewGroup, layoutRes: Int): View =
        LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)

}
