/*
 * Returns true when the entered query differs from the model's stored query. A null entry counts
 * as changed whenever the stored query is non-null.
 */
package com.prilelin.client.features.contacts

import com.prilelin.client.features.contacts.ContactsView.ViewModel

internal object ContactsEditQueryChanged : (Pair<String?, ViewModel>) -> Boolean {
    override fun invoke(queryAndState: Pair<String?, ViewModel>) = queryAndState.first != queryAndState.second.query
}
