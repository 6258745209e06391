/*
 * Mute request holding nested lists of criteria, empty by default, and an optional period.
 */
package com.prilelin.client.data.entities.requests

import com.prilelin.client.domain.entities.MessageMuteCriteriaEntity

data class MuteThreadRequest (
        val criteria: List<List<MessageMuteCriteriaEntity>> =  emptyList(),
        val period: String? = null
)
