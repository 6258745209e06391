/*
 * Matches any item that is a ChoiceFieldItem, ignoring the list and position arguments.
 */
package com.prilelin.client.features.addeditcontact.datapage

private object ChoiceFieldPredicate : (Any?, List<*>, Int) -> Boolean {
    override operator fun invoke(item: Any?, items: List<*>, position: Int): Boolean =
        item is AddEditContactDataPageView.ChoiceFieldItem
}
