/*
 * Registration payload that maps each camelCase property to a snake_case JSON key.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

/**
 * company is the only nullable field, so every other field must be supplied; receiveNews is a
 * Boolean and all the others are strings.
 */
data class SignupRequest(
    @SerializedName("first_name")
    val firstName: String,

    @SerializedName("last_name")
    val lastName: String,

    @SerializedName("email")
    val email: String,

    @SerializedName("password")
    val password: String,

    @SerializedName("timezone")
    val timezone: String,

    @SerializedName("timezone_display")
    val timezoneDisplay: String,

    @SerializedName("company")
    val company: String?,

    @SerializedName("receive_newsletter")
    val receiveNews: Boolean
)
