/*
 * Wraps the group id, unchanged, in an AddFieldClicked event.
 */
package com.prilelin.client.features.editdealdatafields

import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.UiEvent

object GroupIdToAddFieldClicked : (String) -> UiEvent.AddFieldClicked {
    override fun invoke(groupId: String): UiEvent.AddFieldClicked {
        return UiEvent.AddFieldClicked(groupId)
    }
}
