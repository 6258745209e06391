/*
 * Picks the contact's full name as the collapsing toolbar title.
 */
package com.prilelin.client.features.contact

object ContactViewCollapsingToolbarTitle : (ContactView.ViewModel) -> String {

    override fun invoke(it: ContactView.ViewModel): String =
        it.fullName

}
