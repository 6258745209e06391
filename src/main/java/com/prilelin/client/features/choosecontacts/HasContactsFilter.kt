/*
 * True when the view model holds at least one item, and false for an empty list.
 */
package com.prilelin.client.features.choosecontacts

object HasContactsFilter : (ChooseContactsView.ViewModel) -> Boolean {

    override fun invoke(
        input: ChooseContactsView.ViewModel
    ): Boolean = input.items.isNotEmpty()

}
