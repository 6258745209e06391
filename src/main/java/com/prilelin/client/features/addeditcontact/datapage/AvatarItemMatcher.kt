/*
 * Claims an item only when it is an AvatarFieldItem; the list and position are ignored.
 */
package com.prilelin.client.features.addeditcontact.datapage

class AvatarItemMatcher : (Any?, List<*>, Int) -> Boolean {
    override fun invoke(
        item: Any?,
        items: List<*>,
        position: Int
    ): Boolean = item is AddEditContactDataPageView.AvatarFieldItem
}
