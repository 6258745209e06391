/*
 * Returns true only for an EditableFieldItem, whatever the list or position.
 */
package com.prilelin.client.features.editdealdatafields

class EditableFieldItemMatcher : (Any?, List<*>, Int) -> Boolean {

    override fun invoke(item: Any?, items: List<*>, position: Int) = item is EditDealDataFieldsView.EditableFieldItem
}
