/*
 * True when the paired string differs from the model's query. For example, "ab" paired with query
 * "a" passes, while "a" with query "a" fails.
 */
package com.prilelin.client.features.choosecontacts

object QueryChangedFilter: (Pair<String, ChooseContactsView.ViewModel>) -> Boolean {

    override fun invoke(input: Pair<String, ChooseContactsView.ViewModel>): Boolean =
        input.first != input.second.query

}
