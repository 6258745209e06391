/*
 * Turns a group id string into an AddGroupFieldClicked event, passing the id through unchanged,
 * with no check.
 */
package com.prilelin.client.features.addeditcontact.datapage

internal object AddGroupFieldMapper : (String) -> AddEditContactDataPageView.UiEvent.AddGroupFieldClicked {
    override fun invoke(
        groupId: String
    ): AddEditContactDataPageView.UiEvent.AddGroupFieldClicked = AddEditContactDataPageView.UiEvent.AddGroupFieldClicked(groupId)
}
