/*
 * Reuses ShowActivityClicked for deal activities, putting the deal id where the activity handlers
 * put the nested activity id.
 */
package com.prilelin.client.features.contact

import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.features.contact.ContactView.UiEvent

internal class ShowDealActivityHandler(private val view: ContactView) : (String, String, ActivityType) -> Unit {
    override fun invoke(activityId: String, dealId: String, activityType: ActivityType) =
        view.uiEvents.accept(UiEvent.ShowActivityClicked(activityId, dealId, activityType))
}
