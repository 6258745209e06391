/*
 * Matches any item that is a CheckedFieldItem, ignoring the list and position arguments.
 */
package com.prilelin.client.features.addeditcontact.datapage

private object CheckedFieldPredicate : (Any?, List<*>, Int) -> Boolean {
    override operator fun invoke(item: Any?, items: List<*>, position: Int): Boolean =
        item is AddEditContactDataPageView.CheckedFieldItem
}
