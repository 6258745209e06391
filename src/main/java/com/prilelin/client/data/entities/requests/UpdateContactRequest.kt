/*
 * Carries a contact ID and its FieldEntity lists, each grouped under a string key.
 */
package com.prilelin.client.data.entities.requests

import com.prilelin.client.domain.entities.FieldEntity

data class UpdateContactRequest(
    val id: String,
    val fields: Map<String, List<FieldEntity>>
)
