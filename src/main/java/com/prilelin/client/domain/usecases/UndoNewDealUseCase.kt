/*
 * Undoes a deal by id and emits the resulting deal entity, passing the repository's Single through
 * unchanged.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.repositories.NewDealRepository
import io.reactivex.Single

class UndoNewDealUseCase(
    private val repository: NewDealRepository
) : UseCase {
    operator fun invoke(dealId: String): Single<NewDealEntity> = repository.undoDeal(dealId)
}
