/*
 * Supplies the deals filter, reading the stored one or building a default when storage has none.
 * invoke asks the filter repository whether the stored filter is empty and uses flatMap to switch
 * to one of two private paths. The API path builds a default from the first pipeline and saves it
 * through the same repository before emitting it. Both paths delay emission by 200 ms, so callers
 * see the same timing either way.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.DealsFilterEntity
import com.prilelin.client.domain.repositories.AuthRepository
import com.prilelin.client.domain.repositories.DealsFilterRepository
import com.prilelin.client.domain.repositories.NewDealRepository
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

class GetDealsFilterUseCase(private val dealsFilterRepository: DealsFilterRepository,
                            private val dealsRepository: NewDealRepository,
                            private val authRepository: AuthRepository)
    : UseCase {

    operator fun invoke(): Observable<DealsFilterEntity> {
        // The emptiness check must finish before either path starts, so a default is built only
        // when nothing is stored yet.
        return dealsFilterRepository.isDealsFilterEmpty().toObservable().flatMap { isEmpty ->
            return@flatMap if (isEmpty)
                getDealsFilterFromApi()
            else
                getDealsFilterFromDb()
        }
    }

    private fun getDealsFilterFromDb(): Observable<DealsFilterEntity> {
        return dealsFilterRepository.getDealsFilter()
                .delay(200L, TimeUnit.MILLISECONDS)
                .toObservable()
    }

    // No stored filter yet: build a default one from the first pipeline and persist it
    private fun getDealsFilterFromApi(): Observable<DealsFilterEntity> {
        return dealsRepository.getPipelines().map {
            // If the pipeline list is empty, pipelineId becomes an empty string. The default shows
            // active deals assigned only to the current user, sorted by name ascending, with no
            // tags.
            return@map DealsFilterEntity(
                    pipelineId = it.firstOrNull()?.pipelineId ?: "",
                    assignedTo = listOf(authRepository.getUserId()),
                    status = "active",
                    newPipelineSelected = false,
                    stuck = false,
                    sortType = "NameAsc",
                    tags = listOf())
        }.map {
            // Saving inside the chain means the next invoke finds a stored filter and takes the
            // database path instead.
            dealsFilterRepository.updateDealsFilter(it)
            return@map it
        }.toObservable()
                .delay(200L, TimeUnit.MILLISECONDS)
    }

}
