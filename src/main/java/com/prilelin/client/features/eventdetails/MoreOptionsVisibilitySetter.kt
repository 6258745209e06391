/*
 * Toggles the more-options icon; hiding uses INVISIBLE, so unlike GONE the icon keeps its layout
 * space.
 */
package com.prilelin.client.features.eventdetails

import android.view.View
import android.widget.ImageView

internal class MoreOptionsVisibilitySetter(private val moreOptions: ImageView) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        moreOptions.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

}
