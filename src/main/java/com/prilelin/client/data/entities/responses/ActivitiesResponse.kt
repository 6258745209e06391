/*
 * Response wrapper whose activities key maps directly to a list of ActivityEntity.
 */
package com.prilelin.client.data.entities.responses

import com.prilelin.client.domain.entities.ActivityEntity

data class ActivitiesResponse(

    val activities: List<ActivityEntity>
)
