/*
 * Restyles the contact screen's header as the app bar scrolls, switching between a blue-accented
 * collapsed look and a white-accented expanded look at the halfway point.
 */
package com.prilelin.client.features.newcontact

import android.view.View
import androidx.app.makeStatusBarControlsDark
import androidx.app.makeStatusBarControlsLight
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.AppBarLayout
import com.prilelin.client.common.R

internal class AppBarOffsetListener(
    private val view: NewContactView,
    private val appBarLayout: AppBarLayout
) : AppBarLayout.OnOffsetChangedListener {
    override fun onOffsetChanged(layout: AppBarLayout, verticalOffset: Int) {
        // verticalOffset is 0 when fully expanded and grows negative as the bar scrolls up. More
        // than half the layout height counts as collapsed, and the integer division truncates.
        // Example: height 401 gives a threshold of 200, so offset -201 picks the blue branch and
        // -200 stays white.
        if (Math.abs(verticalOffset) > layout.height / 2) {
            view.toolbar.navigationIcon = ContextCompat.getDrawable(appBarLayout.context, R.drawable.ic_back_blue)
            view.buttonEditContact.setTextColor(ContextCompat.getColor(appBarLayout.context, R.color.blue))
            view.buttonAddContact.setTextColor(ContextCompat.getColor(appBarLayout.context, R.color.blue))
            // The small avatar appears only in the collapsed state, and the other branch hides it
            // with GONE.
            view.imageSmallAvatar.visibility = View.VISIBLE
            // Status bar controls switch on the same threshold as the icon and button colours.
            this.view.activity.makeStatusBarControlsLight()
        } else {
            view.toolbar.navigationIcon = ContextCompat.getDrawable(appBarLayout.context, R.drawable.ic_back_white)
            view.buttonEditContact.setTextColor(ContextCompat.getColor(appBarLayout.context, R.color.white))
            view.buttonAddContact.setTextColor(ContextCompat.getColor(appBarLayout.context, R.color.white))
            view.imageSmallAvatar.visibility = View.GONE
            this.view.activity.makeStatusBarControlsDark()
        }
    }
}
