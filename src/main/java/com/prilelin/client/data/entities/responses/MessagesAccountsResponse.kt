/*
 * Holds the list of MessagesAccountEntity items under the field accounts.
 */
package com.prilelin.client.data.entities.responses

import com.prilelin.client.domain.entities.MessagesAccountEntity

data class MessagesAccountsResponse(
    val accounts: List<MessagesAccountEntity>
)
