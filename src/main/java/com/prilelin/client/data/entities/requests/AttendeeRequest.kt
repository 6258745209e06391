/*
 * Attendee with a nullable id; "link" is "email" unless the caller passes another value.
 */
package com.prilelin.client.data.entities.requests

data class AttendeeRequest(
    val id: String?,
    val link: String = "email"
)
