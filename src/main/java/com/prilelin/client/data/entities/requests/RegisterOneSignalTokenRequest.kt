/*
 * Carries a device token for registration, and device defaults to "android" unless a caller passes
 * another value.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

data class RegisterOneSignalTokenRequest(
    @SerializedName("device_token")
    val deviceToken: String,

    @SerializedName("device")
    val device: String = "android"
)
