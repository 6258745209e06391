/*
 * Loads the social network profiles for a social profile link in two chained requests. The
 * freetext lookup runs first, and its query's recordType and fields drive the profile request. An
 * error in the first request ends the chain.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.SocialNetworkProfilesEntity
import com.prilelin.client.domain.repositories.ContactsRepository
import io.reactivex.Single

class GetLiveProfileSocialNetworkProfilesUseCase(private val repository: ContactsRepository) : UseCase {

    operator fun invoke(socialProfileLink: String): Single<SocialNetworkProfilesEntity> {
        return repository.getLiveProfileFreetext(socialProfileLink).flatMap { freetextQuery ->
            repository.getLiveProfileSocialNetworkProfiles(freetextQuery.query.recordType, freetextQuery.query.fields)
        }
    }

}
