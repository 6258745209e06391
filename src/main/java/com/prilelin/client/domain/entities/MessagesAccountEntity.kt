/*
 * Describes a messaging account with mutable required name, company and identifier, plus three
 * nullable snake_case fields.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class MessagesAccountEntity(
        var name: String,
        var company: String,
        var identifier: String,
        @SerializedName("avatar_url") val avatarUrl: String?,
        @SerializedName("email_type") val emailType: String?,
        @SerializedName("company_id") val companyId: String?
)
