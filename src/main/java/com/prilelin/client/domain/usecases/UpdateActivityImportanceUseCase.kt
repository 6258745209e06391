/*
 * Sets or clears an activity's importance flag, routing to the tasks, calls, messages or
 * activities repository by activity type.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.repositories.ActivitiesRepository
import com.prilelin.client.domain.repositories.CallsRepository
import com.prilelin.client.domain.repositories.MessagesRepository
import com.prilelin.client.domain.repositories.TasksRepository
import io.reactivex.Completable

class UpdateActivityImportanceUseCase(
    private val tasksRepository: TasksRepository,
    private val callsRepository: CallsRepository,
    private val activitiesRepository: ActivitiesRepository,
    private val messagesRepository: MessagesRepository
) : UseCase {
    operator fun invoke(
        nestedActivityId: String,
        isImportant: Boolean,
        activityType: ActivityType
    ): Completable {
        // Types not listed below complete at once without calling any repository, so the caller
        // sees success with no change made.
        return when (activityType) {
            // Tasks, calls and messages each have a separate set call and remove call, and
            // isImportant picks which one runs.
            ActivityType.Task -> if (isImportant) {
                tasksRepository.setTaskImportant(nestedActivityId)
            } else {
                tasksRepository.removeTaskImportant(nestedActivityId)
            }
            ActivityType.Call -> if (isImportant) {
                callsRepository.setCallImportant(nestedActivityId)
            } else {
                callsRepository.removeCallImportant(nestedActivityId)
            }
            ActivityType.Message -> if (isImportant) {
                messagesRepository.setMessageImportant(nestedActivityId)
            } else {
                messagesRepository.removeMessageImportant(nestedActivityId)
            }
            // Thread and DealThread both go to changeThreadImportance, which takes the flag
            // directly instead of separate set and remove calls.
            ActivityType.Thread ->
                messagesRepository.changeThreadImportance(nestedActivityId, isImportant)
            ActivityType.DealThread ->
                messagesRepository.changeThreadImportance(nestedActivityId, isImportant)
            // Custom activities also take the flag directly, in a single update call.
            ActivityType.Custom ->
                activitiesRepository.updateCustomActivityImportance(nestedActivityId, isImportant)
            else -> Completable.complete()
        }
    }
}
