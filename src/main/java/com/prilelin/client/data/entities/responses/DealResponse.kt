/*
 * Carries one DealEntity along with timestamp and type strings.
 */
package com.prilelin.client.data.entities.responses

import com.prilelin.client.domain.entities.DealEntity

data class DealResponse(
    val details: DealEntity,
    val timestamp: String,
    val type: String
)
