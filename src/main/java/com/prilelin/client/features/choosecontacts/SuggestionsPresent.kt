/*
 * True whenever the ViewModel carries any suggestion, false when the suggestions list is empty.
 */
package com.prilelin.client.features.choosecontacts

import com.prilelin.client.features.choosecontacts.ChooseContactsView.ViewModel

internal object SuggestionsPresent : (ViewModel) -> Boolean {
    override fun invoke(it: ViewModel): Boolean {
        return it.suggestions.isNotEmpty()
    }
}
