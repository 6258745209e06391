/*
 * Tells whether a ContactPrivacyView.ViewModel has an empty items list.
 */
package com.prilelin.client.features.contactprivacy

private object IsItemsEmpty : Function1<ContactPrivacyView.ViewModel, Boolean> {
    override fun invoke(it: ContactPrivacyView.ViewModel) = it.items.isEmpty()
}
