/*
 * Matches any item that is a DateFieldItem, ignoring the list and position arguments.
 */
package com.prilelin.client.features.addeditcontact.datapage

private object DateFieldPredicate : (Any?, List<*>, Int) -> Boolean {
    override operator fun invoke(item: Any?, items: List<*>, position: Int): Boolean =
        item is AddEditContactDataPageView.DateFieldItem
}
