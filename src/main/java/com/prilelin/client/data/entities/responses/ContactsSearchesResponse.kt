/*
 * Holds the list of ContactsSearchEntity items under the field resources.
 */
package com.prilelin.client.data.entities.responses

import com.prilelin.client.domain.entities.ContactsSearchEntity

data class ContactsSearchesResponse(
    val resources: List<ContactsSearchEntity>
)
