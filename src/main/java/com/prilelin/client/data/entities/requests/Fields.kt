/*
 * Wraps a list of Field values; with no SerializedName, Gson writes it under the property name
 * fields.
 */
package com.prilelin.client.data.entities.requests

data class Fields(
        val fields: List<Field>
)
