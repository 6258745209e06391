/*
 * Pairs the Fields lists for persons and for companies, serialized under those property names.
 */
package com.prilelin.client.data.entities.requests

data class ImportMergeStrategy(
        val persons: Fields,
        val companies: Fields
)
