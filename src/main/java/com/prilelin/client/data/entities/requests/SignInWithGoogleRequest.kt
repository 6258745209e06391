package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

/**
 * The Google token is sent in the body and, formatted, in the Authorization header.
 */
data class SignInWithGoogleRequest(
    @SerializedName("token")
    val token: String
)
