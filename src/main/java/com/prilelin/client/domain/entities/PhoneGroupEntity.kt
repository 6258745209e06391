/*
 * Pairs a numeric phone group id with its display name.
 */
package com.prilelin.client.domain.entities

data class PhoneGroupEntity(
    val id: Long,
    val name: String
)
