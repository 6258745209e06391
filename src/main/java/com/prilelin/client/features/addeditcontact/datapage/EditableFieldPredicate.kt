/*
 * Matches any item that is an EditableFieldItem, ignoring the list and position arguments.
 */
package com.prilelin.client.features.addeditcontact.datapage

private object EditableFieldPredicate : (Any?, List<*>, Int) -> Boolean {
    override operator fun invoke(item: Any?, items: List<*>, position: Int): Boolean =
        item is AddEditContactDataPageView.EditableFieldItem
}
