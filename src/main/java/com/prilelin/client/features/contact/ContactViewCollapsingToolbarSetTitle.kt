/*
 * Writes the given string into the collapsing toolbar's title, replacing whatever title it showed
 * before.
 */
package com.prilelin.client.features.contact

import com.google.android.material.appbar.CollapsingToolbarLayout

class ContactViewCollapsingToolbarSetTitle(private val layout: CollapsingToolbarLayout) : (String) -> Unit {

    override fun invoke(title: String) {
        layout.title = title
    }

}
