/*
 * Response carrying a user, a list of calendars and a company owner; both people are read into the
 * same UserEntity shape.
 */
package com.prilelin.client.data.entities.responses

import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.entities.CalendarEntity
import com.prilelin.client.domain.entities.UserEntity

data class BootstrapResponse(

    @SerializedName("user")
    val user: UserEntity,

    @SerializedName("calendars")
    val calendars: List<CalendarEntity>,

    @SerializedName("company_owner")
    val companyOwner: UserEntity,
)
