/*
 * Adapter item holding suggested social profiles, each paired with its network type, together with
 * an optional first name.
 */
package com.prilelin.client.features.liveprofile

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.SocialProfileEntity
import kotlin.Pair

class SuggestedSocialProfilesItem(
    val suggestedProfiles: List<Pair<SocialNetworksType, SocialProfileEntity>>,
    val firstName: String?
) : HeterogeneousAdapter.Item
