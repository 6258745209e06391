/*
 * Reports true when the ViewModel holds no items, so it can serve as a predicate.
 */
package com.prilelin.client.features.choosecontacts

import com.prilelin.client.features.choosecontacts.ChooseContactsView.ViewModel

internal object ItemsEmptyCheck : (ViewModel) -> Boolean {
    override fun invoke(it: ViewModel): Boolean {
        return it.items.isEmpty()
    }
}
