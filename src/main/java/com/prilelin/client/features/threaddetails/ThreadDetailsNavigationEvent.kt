/*
 * Navigation requests that the thread screen emits. Being sealed, a when over them can cover all
 * seven without an else. Message ids pick the message to reply to or forward, and AddTaskClicked
 * carries the optional text for the new task.
 */
package com.prilelin.client.features.threaddetails

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.MessageEntity

sealed class ThreadDetailsNavigationEvent : NavigationEvent {
    object BackClicked : ThreadDetailsNavigationEvent()
    object DeleteThreadClicked : ThreadDetailsNavigationEvent()
    /**
     * outEventId is the thread screen's own event id, so the message screen reports back to it.
     */
    class ShowMessageClicked(val message: MessageEntity, val outEventId: String) : ThreadDetailsNavigationEvent()
    class ReplyMessageClicked(val messageId: String) : ThreadDetailsNavigationEvent()
    class ReplyAllMessageClicked(val messageId: String) : ThreadDetailsNavigationEvent()
    class ForwardMessageClicked(val messageId: String) : ThreadDetailsNavigationEvent()
    class AddTaskClicked(val description: String?) : ThreadDetailsNavigationEvent()
}
