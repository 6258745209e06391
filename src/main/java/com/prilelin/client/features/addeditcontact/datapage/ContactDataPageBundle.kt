/*
 * Carries what the contact data page works with: the contact type, the contact being edited or
 * null, its tab, a list of users, social profile avatars paired with their network type, and an
 * optional photo path.
 */
package com.prilelin.client.features.addeditcontact.datapage

import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactTabEntity
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.UserEntity

data class ContactDataPageBundle(
    val contactType: ContactType,
    val contact: ContactEntity?,
    val contactTab: ContactTabEntity,
    val users: List<UserEntity>,
    val socialProfileAvatars: List<Pair<SocialNetworksType, String>>,
    val photoPath: String?
)
