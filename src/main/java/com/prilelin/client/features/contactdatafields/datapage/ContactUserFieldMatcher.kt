/*
 * Accepts an entry when it is a user-field item, ignoring list and position.
 */
package com.prilelin.client.features.contactdatafields.datapage

internal class ContactUserFieldMatcher :
    Function3<Any, List<Any>, Int, Boolean> {
    override fun invoke(item: Any, items: List<Any>, position: Int): Boolean =
        item is ContactDataPageView.ContactUserFieldItem
}
