/*
 * Row values for the social data list: each type is what one HeterogeneousAdapter delegate draws,
 * and data-class equality lets the view skip an item list equal to the last one.
 */
package com.prilelin.client.features.socialinfo.social

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.SocialProfileEntity

/**
 * The social data screen's rows, in the shapes the delegates of SocialDataAdapterDelegates read.
 */
internal data class SocialNetworkProfilesItem(
    val profiles: Pair<SocialNetworksType, List<SocialProfileEntity>>
) : HeterogeneousAdapter.Item

internal data class OtherProfilesItem(
    val otherProfiles: List<Pair<SocialNetworksType, String>>
) : HeterogeneousAdapter.Item

internal data class SuggestedProfilesItem(
    val suggestedProfiles: List<Pair<SocialNetworksType, SocialProfileEntity>>
) : HeterogeneousAdapter.Item

/**
 * An object rather than a data class, as the button row carries no data; its single instance is
 * equal to itself across emissions.
 */
internal object DeclinedProfilesButtonItem : HeterogeneousAdapter.Item

internal data class DeclinedProfilesItem(
    val declinedProfiles: List<Pair<SocialNetworksType, SocialProfileEntity>>
) : HeterogeneousAdapter.Item
