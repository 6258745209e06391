/*
 * Delegate match test: claims a position only when its item is a ChooseContactItem; the list and
 * index are ignored.
 */
package com.prilelin.client.features.choosecontacts

class ContactItemPredicate  : (Any?, List<Any>, Int) -> Boolean {

    override fun invoke(item: Any?, items: List<Any>, position: Int): Boolean = item is ChooseContactsView.ChooseContactItem

}
