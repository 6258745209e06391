/*
 * Pairs a meta entity with a list of social signal entities under resources.
 */
package com.prilelin.client.data.entities.responses

import com.prilelin.client.domain.entities.MetaEntity
import com.prilelin.client.domain.entities.SocialSignalEntity

data class SocialSignalsResponse(val meta: MetaEntity, val resources: List<SocialSignalEntity>)
