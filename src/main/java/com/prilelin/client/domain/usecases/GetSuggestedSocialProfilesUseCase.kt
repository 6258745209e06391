/*
 * Fetches the social profiles suggested for a contact by its id from ContactsRepository, with no
 * filtering or mapping here.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.SocialProfilesEntity
import com.prilelin.client.domain.repositories.ContactsRepository
import io.reactivex.Single

class GetSuggestedSocialProfilesUseCase(private val repository: ContactsRepository) : UseCase {

    operator fun invoke(contactId: String): Single<SocialProfilesEntity?> = repository.getSuggestedSocialProfiles(contactId)
}
