/*
 * Adapter row listing suggested social profiles, each paired with its network type; as a list of
 * pairs, it can hold several profiles for one network.
 */
package com.prilelin.client.common.platform.recyclerview

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.SocialProfileEntity

class ContactSuggestedProfilesItem(
    val suggestedProfiles: List<Pair<SocialNetworksType, SocialProfileEntity>>
) : HeterogeneousAdapter.Item
