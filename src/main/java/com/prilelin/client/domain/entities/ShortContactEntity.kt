/*
 * Minimal contact data: id, full name and a nullable avatar URL.
 */
package com.prilelin.client.domain.entities

data class ShortContactEntity(
    val contactId: String,
    val fullName: String,
    val avatarUrl: String?,
)
