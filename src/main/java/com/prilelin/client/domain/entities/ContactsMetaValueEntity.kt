/*
 * One option of a contact field, pairing an id with its value.
 */
package com.prilelin.client.domain.entities

data class ContactsMetaValueEntity(
    val id: String,
    val value: String
)
