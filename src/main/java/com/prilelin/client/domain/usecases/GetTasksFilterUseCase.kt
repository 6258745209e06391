/*
 * Supplies the tasks filter. It first checks whether a filter is stored locally, then either reads
 * the stored one or builds a default for the current user and hands it to the repository. Both
 * paths delay emission by the same constant, so callers see similar timing either way.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.TasksFilterEntity
import com.prilelin.client.domain.repositories.AuthRepository
import com.prilelin.client.domain.repositories.TasksFilterRepository

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

class GetTasksFilterUseCase(
    private val filterRepository: TasksFilterRepository,
    private val authRepository: AuthRepository
) : UseCase {

    companion object {
        /**
         * Delay in milliseconds applied to both the stored filter and the default filter before
         * emission.
         */
        const val DEFAULT_REPOSITORY_DELAY_MS = 200L
    }

    operator fun invoke(): Observable<TasksFilterEntity> =
        filterRepository.isTasksFilterEmpty()
            .toObservable()
            .flatMap { isLocalFilterEmpty ->
                if (isLocalFilterEmpty) {
                    getTasksFilterFromApi()
                } else {
                    getTasksFilterFromDb()
                }
            }

    private fun getTasksFilterFromDb(): Observable<TasksFilterEntity> =
        filterRepository.getTasksFilter()
            .delay(DEFAULT_REPOSITORY_DELAY_MS, TimeUnit.MILLISECONDS)
            .toObservable()

    /**
     * Builds locally a default filter for the current user with no tags. It is
     * passed to updateTasksFilter before being emitted.
     */
    private fun getTasksFilterFromApi(): Observable<TasksFilterEntity> =
        Observable.just(
            TasksFilterEntity(
                assignedTo = authRepository.getUserId(),
                taggedWith = emptyList()
            )
        ).map {
            filterRepository.updateTasksFilter(it)
            // The same entity is emitted after the update call, so the caller receives exactly the
            // filter passed to updateTasksFilter.
            it
        }.delay(DEFAULT_REPOSITORY_DELAY_MS, TimeUnit.MILLISECONDS)
}
