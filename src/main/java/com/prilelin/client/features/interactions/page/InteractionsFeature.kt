/*
 * Runs a timeline page as an MVICore ActorReducerFeature. Actor maps each Wish to Effects on the
 * main thread, Reducer applies them to State, and NewsPublisher reads wish, effect and the new
 * state. Bootstrapper issues LoadInteractions, which fetches calendars and deal fields next to
 * three independent loads: overdue activities, and the first pages of pending and past
 * proceedings, each with its own loading flag. Requests go to the deal when State has one, else to
 * the contact, else they return empty results. Completing, marking important or deleting an
 * activity calls a use case, publishes InteractionsUpdated and reloads all three lists. Opening an
 * options menu stores the selected activity, which later menu wishes read back.
 */
package com.prilelin.client.features.interactions.page

import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.CalendarEntity
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.DirectionType
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.NextPageEntity
import com.prilelin.client.domain.entities.ProceedingEntity
import com.prilelin.client.domain.entities.ProceedingsPagingEntity
import com.prilelin.client.domain.usecases.DeleteActivityUseCase
import com.prilelin.client.domain.usecases.GetCalendarsUseCase
import com.prilelin.client.domain.usecases.GetContactOverdueActivitiesUseCase
import com.prilelin.client.domain.usecases.GetContactPastProceedingsUseCase
import com.prilelin.client.domain.usecases.GetContactPendingProceedingsUseCase
import com.prilelin.client.domain.usecases.GetDealFieldsUseCase
import com.prilelin.client.domain.usecases.GetNewDealOverdueActivitiesUseCase
import com.prilelin.client.domain.usecases.GetNewDealProceedingsUseCase
import com.prilelin.client.domain.usecases.UpdateActivityCompletionUseCase
import com.prilelin.client.domain.usecases.UpdateActivityImportanceUseCase
import com.prilelin.client.features.interactions.page.InteractionsFeature.Effect
import com.prilelin.client.features.interactions.page.InteractionsFeature.News
import com.prilelin.client.features.interactions.page.InteractionsFeature.State
import com.prilelin.client.features.interactions.page.InteractionsFeature.Wish
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * One page of a contact's or a new deal's timeline: overdue activities, then pending and past
 * proceedings page by page, limited to one activity type when the page has one.
 */
class InteractionsFeature(
    state: State,
    getCalendarsUseCase: GetCalendarsUseCase,
    getDealFieldsUseCase: GetDealFieldsUseCase,
    getContactOverdueActivitiesUseCase: GetContactOverdueActivitiesUseCase,
    getContactPendingProceedingsUseCase: GetContactPendingProceedingsUseCase,
    getContactPastProceedingsUseCase: GetContactPastProceedingsUseCase,
    getNewDealOverdueActivitiesUseCase: GetNewDealOverdueActivitiesUseCase,
    getNewDealProceedingsUseCase: GetNewDealProceedingsUseCase,
    deleteActivityUseCase: DeleteActivityUseCase,
    updateActivityImportanceUseCase: UpdateActivityImportanceUseCase,
    updateActivityCompletionUseCase: UpdateActivityCompletionUseCase
) : ActorReducerFeature<Wish, Effect, State, News>(
    initialState = state,
    bootstrapper = Bootstrapper,
    actor = Actor(
        getCalendarsUseCase, getDealFieldsUseCase, getContactOverdueActivitiesUseCase, getContactPendingProceedingsUseCase,
        getContactPastProceedingsUseCase, getNewDealOverdueActivitiesUseCase, getNewDealProceedingsUseCase,
        deleteActivityUseCase, updateActivityImportanceUseCase, updateActivityCompletionUseCase
    ),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {

    /**
     * contact or deal - whose timeline this is; type - the one activity type shown, or all when null.
     * A null next page means the list is complete.
     */
    data class State(
        val contact: ContactEntity? = null,
        val deal: NewDealEntity? = null,
        val type: ActivityType? = null,
        val calendars: List<CalendarEntity> = emptyList(),
        val dealFields: List<NewDealPipelineFieldEntity> = emptyList(),
        val overdueActivities: List<ActivityEntity> = emptyList(),
        val pendingProceedings: List<ProceedingEntity> = emptyList(),
        val pastProceedings: List<ProceedingEntity> = emptyList(),
        val pendingProceedingsNextPage: NextPageEntity? = null,
        val pastProceedingsNextPage: NextPageEntity? = null,
        val isLoadingOverdueActivities: Boolean = false,
        val isLoadingPendingProceedings: Boolean = false,
        val isLoadingPastProceedings: Boolean = false,
        val selectedActivityId: String? = null,
        val selectedNestedActivityId: String? = null,
        val selectedActivityType: ActivityType? = null,
        val activityOptionsMenuVisible: Boolean = false,
        val messageOptionsMenuVisible: Boolean = false,
        val canRemoveThreadOrMessage: Boolean = true,
        val wantRemoveActivity: Boolean = false,
        val error: Throwable? = null
    )

    /**
     * Wishes acting on one activity carry both an activity id and a nested id. The completion,
     * importance and deletion use cases are given the nested id, and the activity id is only
     * passed on in News.
     */
    sealed class Wish {
        object LoadInteractions : Wish()
        object UpdateInteractions : Wish()
        object LoadMorePendingProceedings : Wish()
        object LoadMorePastProceedings : Wish()
        class ShowActivityOptionsMenu(val activityId: String, val nestedActivityId: String, val activityType: ActivityType) : Wish()
        class ShowActivity(val activityId: String, val nestedActivityId: String, val activityType: ActivityType) : Wish()
        object HideActivityOptionsMenu : Wish()
        object EditActivity : Wish()
        object DeleteActivity : Wish()
        object ConfirmActivityRemoving : Wish()
        object CancelActivityRemoving : Wish()
        object ReplyToMessage : Wish()
        object ReplyAllToMessage : Wish()
        object ForwardMessage : Wish()
        object CreateTaskFromMessage : Wish()
        class CompleteActivity(val activityId: String, val nestedActivityId: String, val activityType: ActivityType, val completedTime: String) : Wish()
        /**
         * Carries a completedTime like CompleteActivity, but Actor sends null to the use case
         * instead.
         */
        class UnCompleteActivity(val activityId: String, val nestedActivityId: String, val activityType: ActivityType, val completedTime: String) : Wish()
        class MarkAsImportantActivity(val activityId: String, val nestedActivityId: String, val activityType: ActivityType) : Wish()
        class UnMarkAsImportantActivity(val activityId: String, val nestedActivityId: String, val activityType: ActivityType) : Wish()
        class SendEmail(val email: String) : Wish()
    }

    /**
     * Loaded effects carry the whole list to store, not one page to append; Actor does the
     * appending for later pages.
     */
    sealed class Effect {
        object NoEffect : Effect()
        class CalendarsLoaded(val calendars: List<CalendarEntity>) : Effect()
        class DealFieldsLoaded(val fields: List<NewDealPipelineFieldEntity>) : Effect()
        object OverdueLoadingStarted : Effect()
        class OverdueActivitiesLoaded(val activities: List<ActivityEntity>) : Effect()
        object PendingLoadingStarted : Effect()
        class PendingProceedingsLoaded(val proceedings: List<ProceedingEntity>, val nextPage: NextPageEntity?) : Effect()
        object PastLoadingStarted : Effect()
        class PastProceedingsLoaded(val proceedings: List<ProceedingEntity>, val nextPage: NextPageEntity?) : Effect()
        class ActivitySelected(val activityId: String, val nestedActivityId: String, val activityType: ActivityType) : Effect()
        // The menus close before another screen opens.
        object MenusHidden : Effect()
        class RemovingVisibilityChanged(val visible: Boolean) : Effect()
        /**
         * Changes nothing in State. It exists so NewsPublisher can publish InteractionsUpdated
         * once per change.
         */
        object InteractionsChanged : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
    }

    sealed class News {
        /**
         * Every place in this feature builds it with a null note.
         */
        class ShowActivityClicked(
            val activityId: String, val nestedActivityId: String, val activityType: ActivityType,
            val contact: ContactEntity?, val deal: NewDealEntity?, val note: String?
        ) : News()
        class EditActivityClicked(
            val activityId: String, val nestedActivityId: String, val activityType: ActivityType,
            val deal: NewDealEntity?, val note: String?
        ) : News()
        class ReplyMessageClicked(val messageId: String) : News()
        class ReplyAllMessageClicked(val messageId: String) : News()
        class ForwardMessageClicked(val messageId: String) : News()
        class AddTaskClicked(val contact: ContactEntity?, val deal: NewDealEntity?, val description: String?) : News()
        class SendEmailClicked(val email: String) : News()
        object InteractionsUpdated : News()
    }

    /**
     * Invoked once at creation, so the first load needs no call from the view.
     */
    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> = Observable.just(Wish.LoadInteractions)
    }

    class Actor(
        private val getCalendarsUseCase: GetCalendarsUseCase,
        private val getDealFieldsUseCase: GetDealFieldsUseCase,
        private val getContactOverdueActivitiesUseCase: GetContactOverdueActivitiesUseCase,
        private val getContactPendingProceedingsUseCase: GetContactPendingProceedingsUseCase,
        private val getContactPastProceedingsUseCase: GetContactPastProceedingsUseCase,
        private val getNewDealOverdueActivitiesUseCase: GetNewDealOverdueActivitiesUseCase,
        private val getNewDealProceedingsUseCase: GetNewDealProceedingsUseCase,
        private val deleteActivityUseCase: DeleteActivityUseCase,
        private val updateActivityImportanceUseCase: UpdateActivityImportanceUseCase,
        private val updateActivityCompletionUseCase: UpdateActivityCompletionUseCase
    ) : (State, Wish) -> Observable<Effect> {

        /**
         * All branches share the onError wrapper and main-thread delivery. Reducer therefore
         * receives effects on one thread, although the merged loads finish in any order.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                // The sources are merged, so their effects arrive interleaved in completion order.
                // Neither the calendar request nor the deal-field request has a fallback, so an
                // error from either passes through the same onError wrapper as a list failure.
                Wish.LoadInteractions -> Observable.merge(
                    getCalendarsUseCase().toObservable().map<Effect> { Effect.CalendarsLoaded(it) },
                    getDealFieldsUseCase().toObservable().map<Effect> { Effect.DealFieldsLoaded(it.standardFields) },
                    loadInteractions(state)
                )
                // Reloads only the three lists; the calendars and deal fields loaded at start are
                // kept.
                Wish.UpdateInteractions -> loadInteractions(state)
                // NoEffect is returned when the next page is null, which means the list is
                // complete, and when a pending load is already running, which avoids a second
                // request. The new page is appended to the list held when the wish arrived.
                // Example: with 20 held and a page yielding 20 supported items, the effect carries
                // 40 and the new cursor.
                Wish.LoadMorePendingProceedings -> state.pendingProceedingsNextPage
                    ?.takeUnless { state.isLoadingPendingProceedings }
                    ?.let { page ->
                        proceedings(state, DirectionType.Pending, page)
                            .map<Effect> { Effect.PendingProceedingsLoaded(state.pendingProceedings + it.getSupportedProceedings(), it.nextPage) }
                            .startWith(Effect.PendingLoadingStarted)
                    } ?: noEffect()
                // Same as the pending branch, with the past list, its own loading flag and its own
                // cursor.
                Wish.LoadMorePastProceedings -> state.pastProceedingsNextPage
                    ?.takeUnless { state.isLoadingPastProceedings }
                    ?.let { page ->
                        proceedings(state, DirectionType.Past, page)
                            .map<Effect> { Effect.PastProceedingsLoaded(state.pastProceedings + it.getSupportedProceedings(), it.nextPage) }
                            .startWith(Effect.PastLoadingStarted)
                    } ?: noEffect()
                is Wish.ShowActivityOptionsMenu -> Observable.just<Effect>(Effect.ActivitySelected(wish.activityId, wish.nestedActivityId, wish.activityType))
                is Wish.ShowActivity, is Wish.SendEmail -> noEffect()
                // These only close the menus here. MenusHidden keeps the selection, and
                // NewsPublisher reads it to build the news for the wish. HideActivityOptionsMenu
                // gets none.
                Wish.HideActivityOptionsMenu, Wish.EditActivity, Wish.ReplyToMessage, Wish.ReplyAllToMessage,
                Wish.ForwardMessage, Wish.CreateTaskFromMessage -> Observable.just<Effect>(Effect.MenusHidden)
                // The menus close first, then the confirmation opens. The selection stays in State
                // for ConfirmActivityRemoving.
                Wish.DeleteActivity -> Observable.just<Effect>(Effect.MenusHidden, Effect.RemovingVisibilityChanged(true))
                Wish.CancelActivityRemoving -> Observable.just<Effect>(Effect.RemovingVisibilityChanged(false))
                // Deletion uses the stored selection, not values from the wish. Without a nested
                // id and type the confirmation is just hidden.
                Wish.ConfirmActivityRemoving -> {
                    val activityId = state.selectedNestedActivityId
                    val type = state.selectedActivityType
                    if (activityId != null && type != null) {
                        // The deal id is sent only on a deal timeline and is null for a contact.
                        // RemovingVisibilityChanged(false) is emitted before the delete starts,
                        // and the selection is not cleared afterwards.
                        deleteActivityUseCase(activityId, type, state.deal?.dealId)
                            .andThen(changed(state))
                            .startWith(Effect.RemovingVisibilityChanged(false))
                    } else Observable.just<Effect>(Effect.RemovingVisibilityChanged(false))
                }
                is Wish.CompleteActivity -> updateActivityCompletionUseCase(wish.nestedActivityId, wish.completedTime, wish.activityType)
                    .andThen(changed(state))
                is Wish.UnCompleteActivity -> updateActivityCompletionUseCase(wish.nestedActivityId, null, wish.activityType)
                    .andThen(changed(state))
                is Wish.MarkAsImportantActivity -> updateActivityImportanceUseCase(wish.nestedActivityId, true, wish.activityType)
                    .andThen(changed(state))
                is Wish.UnMarkAsImportantActivity -> updateActivityImportanceUseCase(wish.nestedActivityId, false, wish.activityType)
                    .andThen(changed(state))
            }
                .onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())

        // A change reloads the page and tells the screen that opened it.
        private fun changed(state: State): Observable<Effect> =
            Observable.just<Effect>(Effect.InteractionsChanged).concatWith(loadInteractions(state))

        /**
         * Builds the first page of all three lists, each with a null cursor. The deal overdue call
         * takes type names as strings, while the contact call takes ActivityType values. With
         * neither deal nor contact, overdue is an empty list.
         */
        private fun loadInteractions(state: State): Observable<Effect> {
            // A null type means no filter and is sent as an empty list.
            val types = state.type?.let { listOf(it.toString()) } ?: emptyList()
            val deal = state.deal
            val contactId = state.contact?.id
            val overdue: Single<List<ActivityEntity>> = when {
                deal != null -> getNewDealOverdueActivitiesUseCase(deal.dealId, LIMIT, types)
                contactId != null -> getContactOverdueActivitiesUseCase(contactId, LIMIT, state.type?.let { listOf(it) } ?: emptyList())
                else -> Single.just(emptyList())
            }
            // Each part emits its own started effect before its request. One slow list therefore
            // leaves only its own flag set, and an earlier list can finish and render first.
            return Observable.merge(
                overdue.toObservable().map<Effect> { Effect.OverdueActivitiesLoaded(it) }.startWith(Effect.OverdueLoadingStarted),
                proceedings(state, DirectionType.Pending, null)
                    .map<Effect> { Effect.PendingProceedingsLoaded(it.getSupportedProceedings(), it.nextPage) }
                    .startWith(Effect.PendingLoadingStarted),
                proceedings(state, DirectionType.Past, null)
                    .map<Effect> { Effect.PastProceedingsLoaded(it.getSupportedProceedings(), it.nextPage) }
                    .startWith(Effect.PastLoadingStarted)
            )
        }

        /**
         * A null page requests the first page; otherwise nextId and nextTimestamp continue after
         * the last one. A deal has one use case for both directions, a contact one per direction.
         * Without either, the result is an empty page with a null next page, which ends paging.
         */
        private fun proceedings(state: State, direction: DirectionType, page: NextPageEntity?): Observable<ProceedingsPagingEntity> {
            val types = state.type?.let { listOf(it.toString()) } ?: emptyList()
            val deal = state.deal
            val contactId = state.contact?.id
            return when {
                deal != null -> getNewDealProceedingsUseCase(deal.dealId, LIMIT, direction, types, nextId = page?.nextId, nextTimestamp = page?.nextTimestamp)
                contactId != null && direction == DirectionType.Pending ->
                    getContactPendingProceedingsUseCase(contactId, LIMIT, types, page?.nextId, page?.nextTimestamp)
                contactId != null -> getContactPastProceedingsUseCase(contactId, LIMIT, types, page?.nextId, page?.nextTimestamp)
                else -> Single.just(ProceedingsPagingEntity(emptyList(), null))
            }.toObservable()
        }

        private fun noEffect(): Observable<Effect> = Observable.just<Effect>(Effect.NoEffect)
    }

    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                // InteractionsChanged leaves State as it is; the reload emitted after it supplies
                // the new lists.
                Effect.NoEffect, Effect.InteractionsChanged -> state
                is Effect.CalendarsLoaded -> state.copy(calendars = effect.calendars)
                is Effect.DealFieldsLoaded -> state.copy(dealFields = effect.fields)
                Effect.OverdueLoadingStarted -> state.copy(isLoadingOverdueActivities = true)
                is Effect.OverdueActivitiesLoaded -> state.copy(overdueActivities = effect.activities, isLoadingOverdueActivities = false)
                // Loaded lists replace the stored ones, because Actor has already appended earlier
                // pages. Reducer does the same for first and later pages.
                Effect.PendingLoadingStarted -> state.copy(isLoadingPendingProceedings = true)
                is Effect.PendingProceedingsLoaded -> state.copy(
                    pendingProceedings = effect.proceedings, pendingProceedingsNextPage = effect.nextPage, isLoadingPendingProceedings = false
                )
                Effect.PastLoadingStarted -> state.copy(isLoadingPastProceedings = true)
                is Effect.PastProceedingsLoaded -> state.copy(
                    pastProceedings = effect.proceedings, pastProceedingsNextPage = effect.nextPage, isLoadingPastProceedings = false
                )
                // Messages and threads have their own options menu.
                is Effect.ActivitySelected -> state.copy(
                    selectedActivityId = effect.activityId,
                    selectedNestedActivityId = effect.nestedActivityId,
                    selectedActivityType = effect.activityType,
                    activityOptionsMenuVisible = !effect.activityType.isMessage(),
                    messageOptionsMenuVisible = effect.activityType.isMessage()
                )
                // Both menus close whichever was open, and the selection fields are kept for
                // delete and for NewsPublisher.
                Effect.MenusHidden -> state.copy(activityOptionsMenuVisible = false, messageOptionsMenuVisible = false)
                is Effect.RemovingVisibilityChanged -> state.copy(wantRemoveActivity = effect.visible)
                is Effect.ErrorOccurred -> state.copy(
                    isLoadingOverdueActivities = false, isLoadingPendingProceedings = false, isLoadingPastProceedings = false,
                    error = effect.error
                )
                // Clears only the error. The loading flags were already reset by ErrorOccurred.
                Effect.ClearErrors -> state.copy(error = null)
            }

        /**
         * Messages and threads use the message menu; every other type uses the activity menu.
         */
        private fun ActivityType.isMessage() = this == ActivityType.Message || this == ActivityType.Thread
    }

    object NewsPublisher : (Wish, Effect, State) -> News? {
        /**
         * Checked in order, and state is the one after Reducer applied effect.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when {
                // Needs no selection, because its ids come from the wish itself.
                wish is Wish.ShowActivity ->
                    News.ShowActivityClicked(wish.activityId, wish.nestedActivityId, wish.activityType, state.contact, state.deal, null)
                wish is Wish.SendEmail -> News.SendEmailClicked(wish.email)
                // InteractionsChanged is emitted before the reload effects, so this news goes out
                // before the lists refresh.
                effect == Effect.InteractionsChanged -> News.InteractionsUpdated
                effect == Effect.MenusHidden -> menuNews(wish, state)
                else -> null
            }

        private fun menuNews(wish: Wish, state: State): News? {
            // Any missing part of the selection publishes nothing.
            val id = state.selectedActivityId ?: return null
            val nested = state.selectedNestedActivityId ?: return null
            val type = state.selectedActivityType ?: return null
            return when (wish) {
                // Edit sends both ids and the deal, but not the contact.
                Wish.EditActivity -> News.EditActivityClicked(id, nested, type, state.deal, null)
                // Reply, reply all and forward address the message by its nested id.
                Wish.ReplyToMessage -> News.ReplyMessageClicked(nested)
                Wish.ReplyAllToMessage -> News.ReplyAllMessageClicked(nested)
                Wish.ForwardMessage -> News.ForwardMessageClicked(nested)
                // A task from a message gets the page's contact and deal and no description.
                Wish.CreateTaskFromMessage -> News.AddTaskClicked(state.contact, state.deal, null)
                else -> null
            }
        }
    }

    private companion object {
        /**
         * Page size for every proceedings page and overdue request. It is sent as is, and the
         * server decides how many items come back.
         */
        const val LIMIT = 20
    }
}
