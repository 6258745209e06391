/*
 * Sends a type string and, for each string key, a list of field entities.
 */
package com.prilelin.client.data.entities.requests

import com.prilelin.client.domain.entities.FieldEntity

data class ContactDuplicatesRequest(
    val type: String,
    val fields: Map<String, List<FieldEntity>>
)
