/*
 * Lists the navigation requests the interactions page can raise as a sealed hierarchy, so a
 * handler can match every case exhaustively.
 */
package com.prilelin.client.features.interactions.page

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.NewDealEntity

sealed class InteractionsNavigationEvent : NavigationEvent {

    /**
     * Carries both an activity id and a nested activity id, an optional contact, deal and note,
     * and the outEventId to pass on.
     */
    class ShowActivityClicked(
        val activityId: String,
        val nestedActivityId: String,
        val activityType: ActivityType,
        val contact: ContactEntity?,
        val deal: NewDealEntity?,
        val note: String?,
        val outEventId: String
    ) : InteractionsNavigationEvent()

    /**
     * Has the same fields as ShowActivityClicked except the contact.
     */
    class EditActivityClicked(
        val activityId: String,
        val nestedActivityId: String,
        val activityType: ActivityType,
        val deal: NewDealEntity?,
        val note: String?,
        val outEventId: String
    ) : InteractionsNavigationEvent()

    /**
     * The deal field here is named dealEntity rather than deal, and the description is optional.
     */
    class AddTaskClicked(
        val contact: ContactEntity?,
        val dealEntity: NewDealEntity?,
        val description: String?,
        val outEventId: String
    ) : InteractionsNavigationEvent()

    /**
     * The three message events identify their target only by message id, while SendEmailClicked
     * below carries an email address instead.
     */
    class ReplyMessageClicked(val messageId: String) : InteractionsNavigationEvent()

    class ReplyAllMessageClicked(val messageId: String) : InteractionsNavigationEvent()

    class ForwardMessageClicked(val messageId: String) : InteractionsNavigationEvent()

    class SendEmailClicked(val email: String) : InteractionsNavigationEvent()
}
