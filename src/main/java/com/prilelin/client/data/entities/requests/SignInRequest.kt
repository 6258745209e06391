/*
 * Sign-in credentials, where isPersistent is a string that defaults to "1", so callers that omit
 * it send "1".
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

data class SignInRequest(
    @SerializedName("email")
    val email: String,

    @SerializedName("password")
    val password: String,

    @SerializedName("is_persistent")
    val isPersistent: String = "1"
)
