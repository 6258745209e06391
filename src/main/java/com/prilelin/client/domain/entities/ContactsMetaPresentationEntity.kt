/*
 * Wraps the list of options that a contact field offers.
 */
package com.prilelin.client.domain.entities

data class ContactsMetaPresentationEntity(
    val values: List<ContactsMetaValueEntity>
)
