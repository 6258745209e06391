/*
 * Groups social profiles into declined, exact and fuzzy sets.
 */
package com.prilelin.client.domain.entities

data class SocialNetworkProfilesEntity(
    val declined: SocialProfilesEntity,
    val exact: SocialProfilesEntity,
    val fuzzy: SocialProfilesEntity
)
