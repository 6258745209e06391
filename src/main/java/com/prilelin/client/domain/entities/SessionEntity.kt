/*
 * Session data Gson maps from the JSON keys token, user and company_state.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class SessionEntity(
    @SerializedName("token") val token: String,
    @SerializedName("user") val user: UserEntity,
    @SerializedName("company_state") val companyState: CompanyStateEntity
)
