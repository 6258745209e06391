/*
 * Accepts only ContactInfoItem instances; the list and position arguments are unused.
 */
package com.prilelin.client.features.contactdatafields.datapage

class ContactInfoItemPredicate : (Any?, List<Any?>, Int) -> Boolean {
    override fun invoke(item: Any?, items: List<Any?>, position: Int) = item is ContactDataPageView.ContactInfoItem
}
