/*
 * Wraps a list of new-deal entities, held under the property resources.
 */
package com.prilelin.client.data.entities.responses

import com.prilelin.client.domain.entities.NewDealEntity

data class NewDealsResponse(val resources: List<NewDealEntity>)
