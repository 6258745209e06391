/*
 * Writes each received string into the collapsing toolbar's title, replacing whatever title was
 * set before.
 */
package com.prilelin.client.features.newcontact

import com.google.android.material.appbar.CollapsingToolbarLayout

internal class CollapsingTitleBinder(private val toolbar: CollapsingToolbarLayout) : Function1<String, Unit> {

    override fun invoke(title: String) {
        toolbar.title = title
    }
}
