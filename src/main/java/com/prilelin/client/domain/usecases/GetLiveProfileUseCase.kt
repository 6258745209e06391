/*
 * Resolves a social profile link to a full dossier. The link becomes a freetext query, whose
 * recordType and fields go to getLiveProfile. The second request starts only after the first
 * succeeds.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.DossierEntity
import com.prilelin.client.domain.repositories.ContactsRepository
import io.reactivex.Single

class GetLiveProfileUseCase(private val repository: ContactsRepository): UseCase {

    operator fun invoke(socialProfileLink: String): Single<DossierEntity> {
        return repository.getLiveProfileFreetext(socialProfileLink).flatMap { freetextQuery ->
            repository.getLiveProfile(freetextQuery.query.recordType, freetextQuery.query.fields)
        }
    }

}
