/*
 * Fetches the deal for the given id through DealsRepository and returns it as a Single.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.repositories.DealsRepository

import io.reactivex.Single

class ActiveDealUseCase(private val repository: DealsRepository): UseCase {
    operator fun invoke(dealId: String): Single<DealEntity> {
        return repository.activeDeal(dealId)
    }
}
