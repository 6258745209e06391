package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.repositories.DealsRepository

import io.reactivex.Single

class SearchDealsUseCase(
    private val repository: DealsRepository
) : UseCase {

    /**
     * Deals whose name matches query, one page at a time.
     */
    operator fun invoke(query: String, page: Int, perPage: Int): Single<List<DealEntity>> =
        repository.searchDeals(query, page, perPage)
}
