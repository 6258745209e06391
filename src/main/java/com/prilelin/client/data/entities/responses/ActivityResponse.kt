/*
 * Response wrapper holding a single ActivityEntity under the JSON key activity.
 */
package com.prilelin.client.data.entities.responses

import com.prilelin.client.domain.entities.ActivityEntity

data class ActivityResponse(

    val activity: ActivityEntity
)
