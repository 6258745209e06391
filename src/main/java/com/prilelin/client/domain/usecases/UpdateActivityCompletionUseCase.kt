/*
 * Sets or clears the completed state of an activity, choosing the repository from the activity
 * type.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.repositories.ActivitiesRepository
import com.prilelin.client.domain.repositories.TasksRepository
import io.reactivex.Completable

class UpdateActivityCompletionUseCase(
    private val tasksRepository: TasksRepository,
    private val activitiesRepository: ActivitiesRepository
) : UseCase {
    operator fun invoke(
        nestedActivityId: String,
        completeTime: String?,
        activityType: ActivityType
    ): Completable {
        // Any type other than Task or Custom gets an already-completed Completable, so the caller
        // sees success with nothing changed.
        return when (activityType) {
            // For tasks only whether completeTime is null matters: non-null marks the task
            // complete and null clears it, and the time itself is never passed on.
            ActivityType.Task -> if (completeTime != null) {
                tasksRepository.setTaskComplete(nestedActivityId)
            } else {
                tasksRepository.removeTaskComplete(nestedActivityId)
            }
            // Custom activities receive completeTime as is, null included.
            ActivityType.Custom ->
                activitiesRepository.updateCustomActivityCompletion(nestedActivityId, completeTime)
            else -> Completable.complete()
        }
    }
}
