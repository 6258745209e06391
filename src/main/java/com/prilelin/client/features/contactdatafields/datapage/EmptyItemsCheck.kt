/*
 * Reports whether a contact data page view model holds no items.
 */
package com.prilelin.client.features.contactdatafields.datapage

private object EmptyItemsCheck : Function1<ContactDataPageView.ViewModel, Boolean> {
    override fun invoke(it: ContactDataPageView.ViewModel): Boolean = it.items.isEmpty()
}
