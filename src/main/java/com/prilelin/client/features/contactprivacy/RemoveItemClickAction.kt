/*
 * For a clicked position, emits RemoveGroupClicked for a GroupItem or RemoveUserClicked for a
 * UserItem; any other item emits nothing.
 */
package com.prilelin.client.features.contactprivacy

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter

internal class RemoveItemClickAction(
        private val adapter: HeterogeneousAdapter,
        private val privacyView: ContactPrivacyView
) : Function1<Int, Unit> {
    /**
     * The position must lie within adapter.items, or the lookup throws.
     */
    override fun invoke(clickedPosition: Int) {
        (adapter.items[clickedPosition] as? ContactPrivacyView.GroupItem)?.let {
            privacyView.uiEvents.accept(ContactPrivacyView.UiEvent.RemoveGroupClicked(it.group))
        }
        (adapter.items[clickedPosition] as? ContactPrivacyView.UserItem)?.let {
            privacyView.uiEvents.accept(ContactPrivacyView.UiEvent.RemoveUserClicked(it.user))
        }
    }
}
