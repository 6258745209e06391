/*
 * Deletes one activity by choosing, from its ActivityType, the repository that handles that kind
 * of record. It then reschedules agenda notifications once the chosen Completable completes. The
 * when expression has no else branch, so a new ActivityType constant must get its own branch here
 * before the code compiles.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.repositories.ActivitiesRepository
import com.prilelin.client.domain.repositories.CallsRepository
import com.prilelin.client.domain.repositories.DealsRepository
import com.prilelin.client.domain.repositories.EventsRepository
import com.prilelin.client.domain.repositories.MessagesRepository
import com.prilelin.client.domain.repositories.NewDealRepository
import com.prilelin.client.domain.repositories.NotesRepository
import com.prilelin.client.domain.repositories.TasksRepository
import com.prilelin.client.domain.repositories.WorkerRepository
import io.reactivex.Completable

/**
 * Holds one repository per kind of deletion plus the worker repository. notesRepository serves
 * both Note and DealNote, and messagesRepository serves both Message and Thread.
 */
class DeleteActivityUseCase(
    private val tasksRepository: TasksRepository,
    private val eventsRepository: EventsRepository,
    private val callsRepository: CallsRepository,
    private val dealsRepository: DealsRepository,
    private val newDealRepository: NewDealRepository,
    private val activitiesRepository: ActivitiesRepository,
    private val notesRepository: NotesRepository,
    private val messagesRepository: MessagesRepository,
    private val workerRepository: WorkerRepository,
) : UseCase {

    /**
     * dealId is read only for DealNote; every other type ignores it.
     */
    operator fun invoke(
        activityId: String,
        activityType: ActivityType,
        dealId: String? = null,
    ): Completable =
        when (activityType) {
            ActivityType.Task -> tasksRepository
                .deleteTask(activityId)

            ActivityType.Event -> eventsRepository
                .deleteEvent(activityId)

            ActivityType.Call -> callsRepository
                .deleteCall(activityId)

            // Deal and NewDeal both call deleteDeal, but on different repositories, so the two
            // types must not be swapped.
            ActivityType.Deal ->
                dealsRepository.deleteDeal(activityId)

            ActivityType.NewDeal ->
                newDealRepository.deleteDeal(activityId)

            ActivityType.Custom -> activitiesRepository
                .deleteCustomActivity(activityId)

            ActivityType.Message -> messagesRepository
                .deleteMessage(activityId)

            ActivityType.Thread -> messagesRepository
                .deleteThread(activityId)

            ActivityType.Note -> notesRepository
                .deleteNote(activityId)

            // deleteNewDealNote also takes the owning deal id. A null dealId is turned into an
            // empty string by orEmpty, so the call still goes out instead of failing here.
            ActivityType.DealNote -> notesRepository
                .deleteNewDealNote(dealId.orEmpty(), activityId)

            // Empty ones

            ActivityType.ContactAttachment -> Completable.complete()
            // Like ContactAttachment, these types map to Completable.complete(), which finishes at
            // once. doOnComplete therefore still reschedules agenda notifications even though
            // nothing was deleted.
            ActivityType.DealFile -> Completable.complete()
            ActivityType.DealThread -> Completable.complete()
            ActivityType.DealLifecycle -> Completable.complete()
            ActivityType.WebformResponse -> Completable.complete()

        }.doOnComplete { workerRepository.scheduleAgendaNotifications() }
}
