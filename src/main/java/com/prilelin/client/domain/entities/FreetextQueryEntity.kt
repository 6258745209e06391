/*
 * Wraps one QueryEntity as a free-text query.
 */
package com.prilelin.client.domain.entities

data class FreetextQueryEntity(
    val query: QueryEntity
)
