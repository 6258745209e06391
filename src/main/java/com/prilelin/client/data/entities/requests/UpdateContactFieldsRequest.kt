/*
 * Holds a contact id with lists of field entities grouped under string keys.
 */
package com.prilelin.client.data.entities.requests

import com.prilelin.client.domain.entities.FieldEntity

/**
 * fields defaults to an empty map, so callers may leave it out.
 */
data class UpdateContactFieldsRequest(val id: String, val fields: Map<String, List<FieldEntity>> = mapOf())
