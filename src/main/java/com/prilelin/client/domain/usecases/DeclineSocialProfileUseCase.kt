/*
 * Declines one social profile, paired with its network type, for a contact by passing both
 * unchanged to ContactsRepository; the Completable carries no result.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.SocialProfileEntity
import com.prilelin.client.domain.repositories.ContactsRepository
import io.reactivex.Completable

class DeclineSocialProfileUseCase(private val repository: ContactsRepository) : UseCase {

    operator fun invoke(contactId: String, profile: Pair<SocialNetworksType, SocialProfileEntity>): Completable =
        repository.declineSocialProfile(contactId, profile)
}
