/*
 * Reads the model's isImportant flag, which drives the favorite icon state.
 */
package com.prilelin.client.features.contact

object ContactViewIconFavoriteImportant : (ContactView.ViewModel) -> Boolean {

    override fun invoke(it: ContactView.ViewModel): Boolean =
        it.isImportant

}
