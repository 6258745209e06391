package com.prilelin.client.features.newdealdetails

import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.usecases.DeleteActivityUseCase
import com.prilelin.client.domain.usecases.UpdateActivityCompletionUseCase
import com.prilelin.client.domain.usecases.UpdateActivityImportanceUseCase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class NewDealDetailsFeature {

    // Turns wishes into effects, updating the deal's activities and proceedings.
    class Actor(private val deleteActivityUseCase: DeleteActivityUseCase,
                private val updateActivityImportanceUseCase: UpdateActivityImportanceUseCase,
                private val updateActivityCompletionUseCase: UpdateActivityCompletionUseCase) : Function2<State, Wish, Observable<out Effect>> {

        /**
         * This only shows the confirmation; nothing is deleted until the deletion is confirmed.
         */
        private fun showActivityRemovingConfirmation(): Observable<Effect> =
                Observable.just(Effect.ActivityRemovingConfirmationShown)

        private fun cancelActivityRemovingConfirmation(): Observable<Effect> =
                Observable.just(Effect.ActivityRemovingConfirmationHidden)

        private fun deleteActivity(state: State): Observable<Effect> =
                if (state.selectedActivityId != null && state.selectedNestedActivityId != null && state.selectedActivityType != null)
                    deleteActivityUseCase
                            .invoke(state.selectedNestedActivityId, state.selectedActivityType, state.dealId)
                            .andThen(Observable.fromArray(
                                    Effect.OverdueActivitiesShown(state.overdueActivities.filter { it.activityId != state.selectedActivityId }),
                                    Effect.PendingProceedingsShown(state.pendingProceedings.filter { it.proceedingId != state.selectedActivityId }),
                                    Effect.PastProceedingsShown(state.pastProceedings.filter { it.proceedingId != state.selectedActivityId })))
                            .startWith(Effect.NoEffect)
                else noEffect()

        private fun completeActivity(wish: Wish.CompleteActivity, state: State): Observable<Effect> =
                this.updateActivityCompletionUseCase
                        .invoke(wish.nestedActivityId, wish.completedTime, wish.activityType)
                        .andThen(updateCompleteActivity(wish.activityId, wish.completedTime, state))
                        .startWith(Effect.NoEffect)

        private fun uncompleteActivity(wish: Wish.UnCompleteActivity, state: State): Observable<Effect> =
                this.updateActivityCompletionUseCase
                        .invoke(wish.nestedActivityId, null, wish.activityType)
                        .andThen(updateCompleteActivity(wish.activityId, wish.completedTime, state))
                        .startWith(Effect.NoEffect)

        /**
         * Toggles rather than sets: an item with no completion time gets the given one, and an
         * item that has one gets null. Only items whose id matches are touched, and only Task and
         * Custom types change. All three lists are mapped, so the same id is updated wherever it
         * appears.
         */
        private fun updateCompleteActivity(activityId: String, completedTime: String?, state: State): Observable<Effect> {
            val overdue = state.overdueActivities
                    .map { activity ->
                        when {
                            activity.activityId == activityId -> {
                                // The type id is resolved through ActivityType.fromString; any
                                // type other than Task or Custom leaves the item unchanged.
                                when(ActivityType.fromString(activity.activityType.typeId)) {
                                    ActivityType.Task ->
                                        activity.copy(details = activity.details.copy(task = activity.details.task
                                                ?.copy(completedTime = if (activity.details.task?.completedTime == null) completedTime else null)))
                                    ActivityType.Custom ->
                                        activity.copy(completedTime = if (activity.completedTime == null) completedTime else null)
                                    else -> activity
                                }
                            } else -> activity
                        }
                    }

            val pending = state.pendingProceedings
                    .map { proceeding ->
                        when {
                            proceeding.proceedingId == activityId -> {
                                when (ActivityType.fromString(proceeding.proceedingType.typeId)) {
                                    ActivityType.Custom -> {
                                        // The nested activity may be null; the safe call then
                                        // keeps it null instead of creating one.
                                        val a = proceeding.details.activity
                                        proceeding.copy(details = proceeding.details.copy(activity = a
                                                ?.copy(completedTime = if (a.completedTime == null) completedTime else null)))
                                    }
                                    ActivityType.Task -> {
                                        val a = proceeding.details.activity
                                        proceeding.copy(details = proceeding.details.copy(activity = a
                                                ?.copy(details = a.details.copy(task = a.details.task
                                                        ?.copy(completedTime = if (a.details.task?.completedTime == null) completedTime else null)))))
                                    }
                                    else -> proceeding
                                }
                            } else -> proceeding
                        }
                    }

            val past = state.pastProceedings
                    .map { proceeding ->
                        when {
                            proceeding.proceedingId == activityId -> {
                                when (ActivityType.fromString(proceeding.proceedingType.typeId)) {
                                    ActivityType.Custom -> {
                                        val a = proceeding.details.activity
                                        proceeding.copy(details = proceeding.details.copy(activity = a
                                                ?.copy(completedTime = if (a.completedTime == null) completedTime else null)))
                                    }
                                    ActivityType.Task -> {
                                        val a = proceeding.details.activity
                                        proceeding.copy(details = proceeding.details.copy(activity = a
                                                ?.copy(details = a.details.copy(task = a.details.task
                                                        ?.copy(completedTime = if (a.details.task?.completedTime == null) completedTime else null)))))
                                    }
                                    else -> proceeding
                                }
                            } else -> proceeding
                        }
                    }

            return Observable.fromArray(
                    Effect.OverdueActivitiesShown(overdue),
                    Effect.PendingProceedingsShown(pending),
                    Effect.PastProceedingsShown(past))
                    .observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * The nested id goes to the use case, while the outer activity id selects the item to
         * update locally.
         */
        private fun markAsImportantActivity(wish: Wish.MarkAsImportantActivity, state: State): Observable<Effect> =
                updateActivityImportanceUseCase.invoke(wish.nestedActivityId, true, wish.activityType)
                        .andThen(updateImportantActivity(wish.activityId, state))
                        .startWith(Effect.NoEffect)

        private fun unmarkAsImportantActivity(wish: Wish.UnMarkAsImportantActivity, state: State): Observable<Effect> =
                updateActivityImportanceUseCase.invoke(wish.nestedActivityId, false, wish.activityType)
                        .andThen(updateImportantActivity(wish.activityId, state))
                        .startWith(Effect.NoEffect)

    }

    private companion object
}
