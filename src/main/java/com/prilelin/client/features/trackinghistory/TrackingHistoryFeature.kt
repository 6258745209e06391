/*
 * Runs an MVICore feature for a screen that shows the tracking events of one tracked id, together
 * with the message they belong to, and lets the user mute or unmute that thread. The Bootstrapper
 * starts two loads, and each Wish goes to the Actor unchanged. The Actor calls a use case and
 * emits Effects on the Android main thread. The Reducer folds those Effects into the shared State,
 * which later wishes read. PostProcessor then chains follow-up wishes, such as marking
 * notifications read after events load, and NewsPublisher emits one-off News for navigation.
 */
package com.prilelin.client.features.trackinghistory

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.EmailTrackingEventEntity
import com.prilelin.client.domain.entities.MessageEntity
import com.prilelin.client.domain.entities.MessageMuteCriteriaEntity
import com.prilelin.client.domain.entities.MutePeriodType
import com.prilelin.client.domain.usecases.GetMessageTrackingEventsUseCase
import com.prilelin.client.domain.usecases.GetMessageUseCase
import com.prilelin.client.domain.usecases.MarkNotificationReadUseCase
import com.prilelin.client.domain.usecases.MuteThreadUseCase
import com.prilelin.client.domain.usecases.UnmuteThreadUseCase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The use cases are only handed to the Actor, and wishToAction passes each Wish through as the
 * action, so Wish serves as both the wish type and the action type.
 */
class TrackingHistoryFeature(
    initialState: State,
    getMessageTrackingEventsUseCase: GetMessageTrackingEventsUseCase,
    getMessageUseCase: GetMessageUseCase,
    markNotificationReadUseCase: MarkNotificationReadUseCase,
    muteThreadUseCase: MuteThreadUseCase,
    unmuteThreadUseCase: UnmuteThreadUseCase
) : BaseFeature<TrackingHistoryFeature.Wish, TrackingHistoryFeature.Wish, TrackingHistoryFeature.Effect, TrackingHistoryFeature.State, TrackingHistoryFeature.News>(
    initialState = initialState,
    bootstrapper = Bootstrapper,
    wishToAction = { it },
    actor = Actor(
        getMessageTrackingEventsUseCase,
        getMessageUseCase,
        markNotificationReadUseCase,
        muteThreadUseCase,
        unmuteThreadUseCase
    ),
    reducer = Reducer,
    postProcessor = PostProcessor,
    newsPublisher = NewsPublisher
) {

    // messageId starts nullable and is overwritten by the id of every loaded message, while
    // trackedId is fixed and keys the mute-period lookups.
    data class State(
        val messageId: String?,
        val trackedId: String,
        val messageSubject: String,
        val trackingEvents: List<EmailTrackingEventEntity> = emptyList(),
        val message: MessageEntity? = null,
        val mutePeriodVisible: Boolean = false,
        val optionsMenuVisible: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    ) {
        // The thread counts as muted when the mute period for this tracked id has a non-empty period
        val isThreadMuted: Boolean
            get() {
                val muteInfo = message?.muteInfo
                // This yields null, and so reads as not muted, when there is no message, no
                // muteInfo, no period entry for this trackedId, or the period is an empty string.
                val period = muteInfo?.mutePeriods?.firstOrNull { it.trackedId == trackedId }?.period
                return period?.isNotEmpty() == true
            }

        /**
         * Uses the same lookup as isThreadMuted and returns an empty list when no matching entry
         * exists, so mute and unmute can always be called with a list.
         */
        fun getMuteCriteria(): List<MessageMuteCriteriaEntity> {
            val muteInfo = message?.muteInfo
            return muteInfo?.mutePeriods?.firstOrNull { it.trackedId == trackedId }?.criteria ?: emptyList()
        }
    }

    // ShowMessage and NavigateBack reach the Actor only as NoEffect, so their real outcome comes
    // from PostProcessor and NewsPublisher.
    sealed class Wish {
        object LoadTrackingEvents : Wish()
        object LoadMessage : Wish()
        object MarkNotificationAsRead : Wish()
        data class LoadMessageById(val messageId: String) : Wish()
        object ShowMessage : Wish()
        object NavigateBack : Wish()
        object ShowOptionsMenu : Wish()
        object HideOptionsMenu : Wish()
        object MuteThread : Wish()
        object HideMutePeriod : Wish()
        class ChangeMutePeriod(val period: MutePeriodType) : Wish()
    }

    // NoEffect leaves State unchanged but still runs PostProcessor and NewsPublisher with the wish
    // that produced it.
    sealed class Effect {
        class TrackingEventsLoaded(val trackingEvents: List<EmailTrackingEventEntity>) : Effect()
        class MessageLoaded(val message: MessageEntity) : Effect()
        object NotificationAsReadMarked : Effect()
        object OptionsMenuShown : Effect()
        object OptionsMenuHidden : Effect()
        object MutePeriodShown : Effect()
        object MutePeriodHidden : Effect()
        object LoadingStarted : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
        object NoEffect : Effect()
    }

    sealed class News {
        class ShowMessageClicked(val message: MessageEntity, val contact: ContactEntity?) : News()
        object NotificationAsReadMarked : News()
        object BackClicked : News()
    }

    class Actor(
        private val getMessageTrackingEventsUseCase: GetMessageTrackingEventsUseCase,
        private val getMessageUseCase: GetMessageUseCase,
        private val markNotificationReadUseCase: MarkNotificationReadUseCase,
        private val muteThreadUseCase: MuteThreadUseCase,
        private val unmuteThreadUseCase: UnmuteThreadUseCase
    ) : (State, Wish) -> Observable<out Effect> {

        /**
         * Failures from any branch go through the shared onError extension, which turns them into
         * ErrorOccurred; the Reducer then stores the error and stops the loading flag. ClearErrors
         * is passed to it as well.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> {
            return when (wish) {
                Wish.LoadTrackingEvents -> loadTrackingEvents(state)
                // When no message id is known yet, this branch gives only NoEffect.
                Wish.LoadMessage -> loadMessage(state.messageId)
                Wish.MarkNotificationAsRead -> markNotificationRead(state)
                is Wish.LoadMessageById -> loadMessage(wish.messageId)
                Wish.NavigateBack -> noEffect()
                Wish.ShowOptionsMenu -> showOptionsMenu()
                Wish.HideOptionsMenu -> hideOptionsMenu()
                Wish.MuteThread -> muteThread(state)
                Wish.ShowMessage -> noEffect()
                Wish.HideMutePeriod -> hideMutePeriod()
                is Wish.ChangeMutePeriod -> changeMutePeriod(wish.period, state)
            }
                .onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * LoadingStarted sets isLoading first, and TrackingEventsLoaded clears it when the events
         * arrive.
         */
        private fun loadTrackingEvents(state: State): Observable<Effect> {
            return getMessageTrackingEventsUseCase(state.trackedId)
                .toObservable()
                .map { Effect.TrackingEventsLoaded(it) as Effect }
                .startWith(Effect.LoadingStarted)
        }

        /**
         * Unlike the mute paths, this emits NoEffect instead of LoadingStarted, so loading a
         * message never raises isLoading.
         */
        private fun loadMessage(messageId: String?): Observable<Effect> {
            return if (messageId != null) {
                getMessageUseCase(messageId)
                    .toObservable()
                    .map { Effect.MessageLoaded(it) }
                    .cast(Effect::class.java)
                    .startWith(Effect.NoEffect)
            } else {
                noEffect()
            }
        }

        /**
         * Passes whatever trackingEvents State holds at the moment, so it depends on PostProcessor
         * firing it only after TrackingEventsLoaded. NotificationAsReadMarked is emitted only once
         * the completable finishes.
         */
        private fun markNotificationRead(state: State): Observable<Effect> {
            return markNotificationReadUseCase(state.trackingEvents)
                .andThen(Observable.just<Effect>(Effect.NotificationAsReadMarked))
                .startWith(Effect.NoEffect)
        }

        private fun showOptionsMenu(): Observable<Effect> {
            return Observable.just(Effect.OptionsMenuShown)
        }

        private fun hideOptionsMenu(): Observable<Effect> {
            return Observable.just(Effect.OptionsMenuHidden)
        }

        // Unmutes an already muted thread and reloads the message; otherwise asks for a mute period
        private fun muteThread(state: State): Observable<Effect> {
            return if (state.message != null) {
                if (state.isThreadMuted) {
                    // Reloading the message after unmuting refreshes muteInfo, so isThreadMuted
                    // reflects the change. MessageLoaded also clears the isLoading flag that
                    // LoadingStarted set.
                    unmuteThreadUseCase(state.getMuteCriteria())
                        .andThen(getMessageUseCase(state.message.messageId))
                        .toObservable()
                        .map { Effect.MessageLoaded(it) }
                        .cast(Effect::class.java)
                        .startWith(Effect.LoadingStarted)
                } else {
                    // Only opens the period choice; the mute itself happens later through
                    // ChangeMutePeriod.
                    Observable.just(Effect.MutePeriodShown)
                }
            } else {
                noEffect()
            }
        }

        private fun hideMutePeriod(): Observable<Effect> {
            return Observable.just(Effect.MutePeriodHidden)
        }

        /**
         * The chosen MutePeriodType is sent to the use case as its toString() text. The message is
         * then reloaded so State picks up the new mute period, and with no message nothing is
         * muted.
         */
        private fun changeMutePeriod(period: MutePeriodType, state: State): Observable<Effect> {
            return if (state.message != null) {
                muteThreadUseCase(state.getMuteCriteria(), period.toString())
                    .andThen(getMessageUseCase(state.message.messageId))
                    .toObservable()
                    .map { Effect.MessageLoaded(it) }
                    .cast(Effect::class.java)
                    .startWith(Effect.LoadingStarted)
            } else {
                noEffect()
            }
        }

        private fun noEffect(): Observable<Effect> {
            return Observable.just(Effect.NoEffect)
        }
    }

    // Emits both wishes in order when the feature starts: events first, then the message for the
    // initial messageId.
    object Bootstrapper : () -> Observable<out Wish> {

        override fun invoke(): Observable<Wish> {
            return Observable.fromArray(Wish.LoadTrackingEvents, Wish.LoadMessage)
        }
    }

    // isLoading is set only by LoadingStarted and cleared by TrackingEventsLoaded, MessageLoaded
    // and ErrorOccurred. An error stays stored until ClearErrors arrives.
    object Reducer : (State, Effect) -> State {

        override fun invoke(state: State, effect: Effect): State {
            return when (effect) {
                is Effect.TrackingEventsLoaded ->
                    state.copy(isLoading = false, trackingEvents = effect.trackingEvents)
                is Effect.MessageLoaded ->
                    state.copy(isLoading = false, message = effect.message, messageId = effect.message.messageId)
                // This effect changes nothing here; it only drives PostProcessor and
                // NewsPublisher.
                Effect.NotificationAsReadMarked ->
                    state
                Effect.OptionsMenuShown ->
                    state.copy(optionsMenuVisible = true)
                Effect.OptionsMenuHidden ->
                    state.copy(optionsMenuVisible = false)
                Effect.MutePeriodShown ->
                    state.copy(mutePeriodVisible = true)
                Effect.MutePeriodHidden ->
                    state.copy(mutePeriodVisible = false)
                Effect.NoEffect -> state
                Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
                Effect.ClearErrors -> state.copy(error = null)
            }
        }
    }

    // Effect checks come before wish checks. Example trace: LoadTrackingEvents emits
    // TrackingEventsLoaded, which leads to MarkNotificationAsRead. That emits
    // NotificationAsReadMarked, and with a null messageId this leads to LoadMessageById with the
    // first event's messageId.
    object PostProcessor : (Wish, Effect, State) -> Wish? {

        override fun invoke(wish: Wish, effect: Effect, state: State): Wish? {
            return when {
                effect is Effect.TrackingEventsLoaded -> {
                    Wish.MarkNotificationAsRead
                }
                effect == Effect.NotificationAsReadMarked -> {
                    // Without a known message id, fall back to the message of the first tracking event
                    if (state.messageId.isNullOrEmpty()) {
                        state.trackingEvents.firstOrNull()?.messageId?.let { Wish.LoadMessageById(it) }
                    } else {
                        null
                    }
                }
                // Wish checks fire on every effect of that wish. So a MuteThread on a muted thread
                // sends HideOptionsMenu after both LoadingStarted and MessageLoaded.
                wish == Wish.ShowMessage ||
                        wish == Wish.MuteThread -> Wish.HideOptionsMenu
                // For ChangeMutePeriod without a message, the single NoEffect still hides the
                // period choice.
                wish is Wish.ChangeMutePeriod -> Wish.HideMutePeriod
                else -> null
            }
        }
    }

    // Publishes one-off events alongside each effect, based on the effect first and then the wish.
    object NewsPublisher : (Wish, Effect, State) -> News? {

        override fun invoke(wish: Wish, effect: Effect, state: State): News? {
            return when {
                effect == Effect.NotificationAsReadMarked -> {
                    News.NotificationAsReadMarked
                }
                // NavigateBack yields a single NoEffect, so BackClicked is published once.
                wish == Wish.NavigateBack -> {
                    News.BackClicked
                }
                // Nothing is published for ShowMessage until a message has loaded.
                wish == Wish.ShowMessage && state.message != null -> {
                    // A contact is built only when the first tracking event has a contact with a
                    // non-null id, copying contactType into recordType. In every other case
                    // contact is null.
                    val contact: ContactEntity? = state.trackingEvents.firstOrNull()?.contact?.let { related ->
                        related.id?.let { ContactEntity(id = it, name = related.name, avatarUrl = related.avatarUrl, recordType = related.contactType) }
                    }
                    News.ShowMessageClicked(state.message, contact)
                }
                else -> null
            }
        }
    }
}
