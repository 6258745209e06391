/*
 * Holds a message's subject, body and cc and bcc participants.
 */
package com.prilelin.client.domain.entities

data class MessageContentEntity(
        val subject: String,
        val body: String,
        val cc: List<MessageContentParticipantEntity>,
        val bcc: List<MessageContentParticipantEntity>
) {
    /**
     * False only when both lists are empty.
     */
    val hasCcBccRecipients: Boolean
        get() = cc.isNotEmpty() || bcc.isNotEmpty()
}
