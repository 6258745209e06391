/*
 * Navigation events the deal data fields screen can emit: going back, sending an email to an
 * address, or editing an activity's fields under an event id.
 */
package com.prilelin.client.features.dealdatafields

import com.prilelin.client.common.navigation.NavigationEvent

sealed class DealDataFieldsNavigationEvent : NavigationEvent {

    object BackClicked : DealDataFieldsNavigationEvent()

    class SendEmailClicked(
        val email: String,
    ) : DealDataFieldsNavigationEvent()

    class EditFieldsClicked(
        val activityId: String,
        val outEventId: String,
    ) : DealDataFieldsNavigationEvent()

}
