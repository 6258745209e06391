/*
 * Gson's SerializedName on the backing fields maps the keys session and authorization to a session
 * entity and an authorization string.
 */
package com.prilelin.client.data.entities.responses

import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.entities.SessionEntity

data class SessionResponse(
        @field:SerializedName("session") val session: SessionEntity,
        @field:SerializedName("authorization") val authorization: String
)
