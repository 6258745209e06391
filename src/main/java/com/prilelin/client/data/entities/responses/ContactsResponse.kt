/*
 * Holds a MetaEntity plus two ContactEntity lists, resources and contacts, each of which is empty
 * when not supplied.
 */
package com.prilelin.client.data.entities.responses

import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.MetaEntity

data class ContactsResponse(
    val meta: MetaEntity,
    val resources: List<ContactEntity> = listOf(),
    val contacts: List<ContactEntity> = listOf()
)
