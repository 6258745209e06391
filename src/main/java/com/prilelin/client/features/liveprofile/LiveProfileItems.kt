/*
 * Immutable row models for the live profile list. Each implements HeterogeneousAdapter.Item, so
 * rows of different kinds share one adapter, and the data classes compare by value.
 */
package com.prilelin.client.features.liveprofile

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.PhoneEntity
import com.prilelin.client.domain.entities.SmartSummaryType
import com.prilelin.client.domain.entities.SocialProfilesEntity

/**
 * The live profile's rows, in the shapes personalInfoDelegate, contactInfoDelegate,
 * addContactActionDelegate and smartSummaryDelegate read.
 */
data class PersonalInfoItem(
    val title: String?,
    val bio: String?,
    val socialProfiles: SocialProfilesEntity
) : HeterogeneousAdapter.Item

data class ContactInfoItem(
    val phones: List<PhoneEntity>,
    val emails: List<String>,
    val locations: List<String>
) : HeterogeneousAdapter.Item

/**
 * An object, since the row holds no data; every add-contact row is the same instance.
 */
object AddContactActionItem : HeterogeneousAdapter.Item

data class SmartSummaryItem(
    val summaryFields: List<Pair<SmartSummaryType, String>>,
    val firstName: String
) : HeterogeneousAdapter.Item
