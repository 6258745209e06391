/*
 * Matches list entries that are checked-field items; the list and position arguments are ignored.
 */
package com.prilelin.client.features.contactdatafields.datapage

internal class ContactCheckedFieldMatcher :
    Function3<Any, List<Any>, Int, Boolean> {
    override fun invoke(item: Any, items: List<Any>, position: Int): Boolean =
        item is ContactDataPageView.ContactCheckedFieldItem
}
