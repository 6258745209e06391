/*
 * Drives an email tracking screen with MVICore: it loads notification entities through a use case,
 * filtered by three message-type flags, and tracks filter panel visibility plus a pending message
 * id. Wishes serve directly as actions. The Bootstrapper queues the first wishes, the Actor turns
 * each wish into a stream of effects, and the Reducer folds those effects into State.
 * NewsPublisher then emits one-off events, and PostProcessor sends a reload wish after every
 * filter change.
 */
package com.prilelin.client.features.emailtracking

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.NotificationEntity
import com.prilelin.client.domain.entities.TrackingFilterType
import com.prilelin.client.domain.usecases.GetMessageNotificationUseCase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class EmailTrackingFeature(
    initialState: State,
    getMessageNotificationUseCase: GetMessageNotificationUseCase
) : BaseFeature<EmailTrackingFeature.Wish, EmailTrackingFeature.Wish, EmailTrackingFeature.Effect, EmailTrackingFeature.State, EmailTrackingFeature.News>(
    initialState = initialState,
    bootstrapper = Bootstrapper,
    wishToAction = { it },
    actor = Actor(getMessageNotificationUseCase),
    reducer = Reducer,
    postProcessor = PostProcessor,
    newsPublisher = NewsPublisher
) {
    sealed class Wish {
        object LoadUnreadMessageNotifications : Wish()
        object NavigateBack : Wish()
        object ShowMessage : Wish()
        /**
         * Produces only NoEffect in the Actor, so it never changes State and reaches the screen
         * solely as news.
         */
        class ShowMessageTrackingEvents(val notification: NotificationEntity) : Wish()

        object ShowFilter : Wish()
        object HideFilter : Wish()
        /**
         * The Actor stores the negation of value for the matching flag, so value is the flag state
         * being toggled away from; for example, type Group with value true gives group = false and
         * leaves the other two flags unchanged.
         */
        class ChangeFilter(val type: TrackingFilterType, val value: Boolean) : Wish()
    }

    sealed class Effect {
        object NoEffect : Effect()
        object LoadingStarted : Effect()
        class MessageShown(val messageId: String) : Effect()
        class TrackingEventsLoaded(val trackingEvents: List<NotificationEntity>) : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()

        object FilterShown : Effect()
        object FilterHidden : Effect()
        /**
         * Carries all three flags, so the reducer replaces them together instead of patching one.
         */
        class FilterChanged(val single: Boolean, val group: Boolean, val muted: Boolean) : Effect()
    }

    data class State(
        val messageId: String? = null,
        val notifications: List<NotificationEntity> = listOf(),
        val limit: Int = DEFAULT_ITEM_COUNT,

        val singleMessages: Boolean = true,
        val groupMessages: Boolean = true,
        val mutedMessages: Boolean = false,
        val filterVisible: Boolean = false,

        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    sealed class News {
        object BackClicked : News()
        class MessageShown(val messageId: String) : News()
        class MessageTrackingClicked(
            val messageId: String?,
            val trackedId: String,
            val messageSubject: String
        ) : News()
    }

    companion object {
        const val DEFAULT_ITEM_COUNT: Int = 10000
    }

    class Actor(private val getMessageNotificationUseCase: GetMessageNotificationUseCase) :
        Function2<State, Wish, Observable<out Effect>> {
        /**
         * Every branch goes through the project's onError helper, which is given ClearErrors and a
         * mapper to ErrorOccurred, and effects are observed on the Android main thread before the
         * reducer sees them.
         */
        override fun invoke(state: State, wish: Wish): Observable<out Effect> = when (wish) {
            Wish.LoadUnreadMessageNotifications -> loadUnreadMessageNotifications(state)
            Wish.NavigateBack -> noEffect()
            Wish.ShowMessage -> showMessage(state)
            Wish.ShowFilter -> showFilter()
            Wish.HideFilter -> hideFilter()
            is Wish.ChangeFilter -> changeFilter(wish, state)
            is Wish.ShowMessageTrackingEvents -> noEffect()
        }.onError<Effect>(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
            .observeOn(AndroidSchedulers.mainThread())

        /**
         * Emits MessageShown only while a message id is pending; the reducer then nulls the id, so
         * the message is shown once.
         */
        private fun showMessage(state: State) = state.messageId
            ?.let { Observable.just<Effect>(Effect.MessageShown(it)) }
            ?: noEffect()

        private fun showFilter(): Observable<Effect> = Observable.just<Effect>(Effect.FilterShown)
        private fun hideFilter(): Observable<Effect> = Observable.just<Effect>(Effect.FilterHidden)
        /**
         * Reads the two untouched flags from the current state so the resulting effect holds a
         * full, consistent filter.
         */
        private fun changeFilter(action: Wish.ChangeFilter, state: State): Observable<Effect> =
            Observable.just<Effect>(
                Effect.FilterChanged(
                    single = if (action.type == TrackingFilterType.Single) !action.value else state.singleMessages,
                    group = if (action.type == TrackingFilterType.Group) !action.value else state.groupMessages,
                    muted = if (action.type == TrackingFilterType.Mute) !action.value else state.mutedMessages
                )
            )

        /**
         * LoadingStarted is emitted before the use case result, so isLoading is true until either
         * TrackingEventsLoaded or ErrorOccurred resets it.
         */
        private fun loadUnreadMessageNotifications(state: State) =
            getMessageNotificationUseCase.invoke(state.limit, false, state.singleMessages, state.groupMessages, state.mutedMessages)
                .toObservable()
                .map<Effect> { Effect.TrackingEventsLoaded(it) }
                .startWith(Effect.LoadingStarted)

        private fun noEffect(): Observable<Effect> = Observable.just(Effect.NoEffect)
    }

    // Runs once at startup and dispatches the load before ShowMessage, in that order.
    object Bootstrapper : Function0<Observable<out Wish>> {
        override fun invoke(): Observable<out Wish> = Observable.fromArray(
            Wish.LoadUnreadMessageNotifications,
            Wish.ShowMessage
        )
    }

    object Reducer : Function2<State, Effect, State> {
        override fun invoke(state: State, effect: Effect) = when (effect) {
            // Returns the same instance, so nothing new is rendered for wishes that only produce
            // news.
            Effect.NoEffect -> state
            is Effect.TrackingEventsLoaded -> state.copy(notifications = effect.trackingEvents, isLoading = false)
            is Effect.MessageShown -> state.copy(messageId = null)

            Effect.FilterShown -> state.copy(filterVisible = true)
            Effect.FilterHidden -> state.copy(filterVisible = false)
            is Effect.FilterChanged -> state.copy(
                singleMessages = effect.single,
                groupMessages = effect.group,
                mutedMessages = effect.muted,
                filterVisible = false
            )

            Effect.LoadingStarted -> state.copy(isLoading = true)
            is Effect.ErrorOccurred -> state.copy(error = effect.error, isLoading = false)
            Effect.ClearErrors -> state.copy(error = null)
        }
    }

    object NewsPublisher : Function3<Wish, Effect, State, News?> {
        /**
         * Chooses by wish first: NavigateBack always yields BackClicked, whatever its effect.
         * ShowMessageTrackingEvents yields news only when the notification has a non-null
         * trackedId, and otherwise returns null. Any other wish publishes news only for a
         * MessageShown effect.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): News? = when (wish) {
            Wish.NavigateBack -> News.BackClicked
            is Wish.ShowMessageTrackingEvents ->
                wish.notification.trackedId
                    ?.let {
                        News.MessageTrackingClicked(
                            messageId = wish.notification.details.messageId,
                            trackedId = it,
                            messageSubject = wish.notification.details.subject
                        )
                    }
            else -> when (effect) {
                is Effect.MessageShown -> News.MessageShown(effect.messageId)
                else -> null
            }
        }
    }

    object PostProcessor : Function3<Wish, Effect, State, Wish?> {
        /**
         * Reloading after FilterChanged happens after the reducer has stored the new flags, so the
         * load reads the updated filter from state.
         */
        override fun invoke(action: Wish, effect: Effect, state: State): Wish? = when (effect) {
            is Effect.FilterChanged -> Wish.LoadUnreadMessageNotifications
            else -> null
        }
    }
}
