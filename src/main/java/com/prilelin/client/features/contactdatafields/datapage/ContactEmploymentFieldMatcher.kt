/*
 * Accepts an adapter entry only when it is an employment-field item, ignoring the list and
 * position.
 */
package com.prilelin.client.features.contactdatafields.datapage

internal class ContactEmploymentFieldMatcher :
    Function3<Any, List<Any>, Int, Boolean> {
    override fun invoke(item: Any, items: List<Any>, position: Int): Boolean =
        item is ContactDataPageView.ContactEmploymentFieldItem
}
