/*
 * Loads one page of deals from DealsRepository; page and perPage are passed on as given, with no
 * checks here.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.repositories.DealsRepository

import io.reactivex.Single

class GetDealsUseCase(
    private val repository: DealsRepository
) : UseCase {

    operator fun invoke(page: Int, perPage: Int): Single<List<DealEntity>> = repository.getDeals(page, perPage)
}
