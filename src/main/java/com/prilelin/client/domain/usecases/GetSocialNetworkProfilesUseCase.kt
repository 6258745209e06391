package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.SocialNetworkProfilesEntity
import com.prilelin.client.domain.repositories.ContactsRepository
import io.reactivex.Single

class GetSocialNetworkProfilesUseCase(private val repository: ContactsRepository) : UseCase {

    /**
     * All three groups of the contact's profiles: exact, fuzzy (suggested) and declined.
     */
    operator fun invoke(contactId: String): Single<SocialNetworkProfilesEntity> = repository.getSocialNetworkProfiles(contactId)
}
