/*
 * Pairs a meta entity with a list of deal responses under resources.
 */
package com.prilelin.client.data.entities.responses

import com.prilelin.client.domain.entities.MetaEntity

data class PendingDealsResponse(val meta: MetaEntity, val resources: List<DealResponse>)
