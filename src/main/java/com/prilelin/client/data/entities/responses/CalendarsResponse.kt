/*
 * Response wrapper that renames the JSON key resources to the calendars property.
 */
package com.prilelin.client.data.entities.responses

import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.entities.CalendarEntity

data class CalendarsResponse(

    @SerializedName("resources")
    val calendars: List<CalendarEntity>
)
