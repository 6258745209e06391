/*
 * Lists the navigation events the message details screen can raise, as a sealed hierarchy so a
 * when over them can cover every case.
 */
package com.prilelin.client.features.messagedetails

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.NewDealEntity

sealed class MessageDetailsNavigationEvent : NavigationEvent {
    object BackClicked : MessageDetailsNavigationEvent()
    object DeleteMessageClicked : MessageDetailsNavigationEvent()
    /**
     * Reply, reply-all and forward each carry the id of the message they act on.
     */
    class ReplyMessageClicked(val messageId: String) : MessageDetailsNavigationEvent()
    class ReplyAllMessageClicked(val messageId: String) : MessageDetailsNavigationEvent()
    class ForwardMessageClicked(val messageId: String) : MessageDetailsNavigationEvent()
    /**
     * Every field is nullable, so a task can be started without any of them.
     */
    class AddTaskClicked(
        val description: String?,
        val contact: ContactEntity?,
        val deal: NewDealEntity?
    ) :
        MessageDetailsNavigationEvent()
}
