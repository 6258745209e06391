/*
 * Pairs a thread's summary with the list of its messages.
 */
package com.prilelin.client.domain.entities

data class MessagesThreadEntity(
        val messages: List<MessageEntity>,
        val summary: ThreadEntity
)
