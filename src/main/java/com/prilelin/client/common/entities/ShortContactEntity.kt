/*
 * Holds a contact's id and full name, plus an avatar URL that may be null.
 */
package com.prilelin.client.common.entities

data class ShortContactEntity(
        val contactId: String,
        val fullName: String,
        val avatarUrl: String?
)
