/*
 * Holds the list of MessageTemplateEntity items under the field templates.
 */
package com.prilelin.client.data.entities.responses

import com.prilelin.client.domain.entities.MessageTemplateEntity

data class MessagesTemplatesResponse(
    val templates: List<MessageTemplateEntity>
)
