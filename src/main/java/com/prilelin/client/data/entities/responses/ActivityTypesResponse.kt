/*
 * Response wrapper that maps the snake_case key activity_types to a list of ActivityTypeEntity
 * through SerializedName.
 */
package com.prilelin.client.data.entities.responses

import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.entities.ActivityTypeEntity

data class ActivityTypesResponse(

    @SerializedName("activity_types")
    val activityTypes: List<ActivityTypeEntity>
)
