/*
 * Wraps one MessageRequest, so it is sent under the JSON key message.
 */
package com.prilelin.client.data.entities.requests

data class CreateMessageRequest(
    val message: MessageRequest
)
