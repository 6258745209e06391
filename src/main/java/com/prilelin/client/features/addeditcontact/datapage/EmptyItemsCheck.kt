/*
 * Reports whether the given view model's item list is empty, checking nothing else.
 */
package com.prilelin.client.features.addeditcontact.datapage

private object EmptyItemsCheck : (AddEditContactDataPageView.ViewModel) -> Boolean {
    override fun invoke(it: AddEditContactDataPageView.ViewModel): Boolean = it.items.isEmpty()
}
