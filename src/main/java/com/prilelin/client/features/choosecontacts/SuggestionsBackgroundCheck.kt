/*
 * Returns true when the ViewModel has at least one suggestion, and false for an empty list.
 */
package com.prilelin.client.features.choosecontacts

import com.prilelin.client.features.choosecontacts.ChooseContactsView.ViewModel

internal object SuggestionsBackgroundCheck : (ViewModel) -> Boolean {
    override fun invoke(it: ViewModel): Boolean {
        return it.suggestions.isNotEmpty()
    }
}
