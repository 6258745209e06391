/*
 * Drives an activity notification settings screen as an MVICore feature. The bootstrapper sends
 * one load wish at start, and the actor turns each wish into a stream of effects. The reducer
 * folds those effects into State, and the post-processor and news publisher then read the new
 * state. The loaded settings entity in State is the shared data. Every change is built as a copy
 * of that entity, so changes only take effect once loading has filled it.
 */
package com.prilelin.client.features.notifications.activity

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ActivityAlertType
import com.prilelin.client.domain.entities.AlertTimeBeforeType
import com.prilelin.client.domain.entities.NotificationSettingsEntity
import com.prilelin.client.domain.usecases.GetNotificationSettingsUseCase
import com.prilelin.client.domain.usecases.UpdateNotificationSettingsUseCase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * wishToAction is the identity, so Wish also serves as the action type. Wishes fed back by the
 * post-processor therefore go straight to the actor.
 */
class ActivityNotificationsFeature(
    getNotificationSettingsUseCase: GetNotificationSettingsUseCase,
    updateNotificationSettingsUseCase: UpdateNotificationSettingsUseCase
) : BaseFeature<ActivityNotificationsFeature.Wish,
        ActivityNotificationsFeature.Wish,
        ActivityNotificationsFeature.Effect,
        ActivityNotificationsFeature.State,
        ActivityNotificationsFeature.News>(
    initialState = State(),
    bootstrapper = Bootstrapper,
    wishToAction = { it },
    actor = Actor(getNotificationSettingsUseCase, updateNotificationSettingsUseCase),
    reducer = Reducer,
    postProcessor = PostProcessor,
    newsPublisher = NewsPublisher
) {
    sealed class Wish {
        object LoadNotificationSettings : Wish()
        object UpdateNotificationSettings : Wish()
        /**
         * Records which alert type a later ChangeAlertTimeBefore applies to, by way of
         * State.selectedAlertType.
         */
        data class ShowAlertTimeBefore(val type: ActivityAlertType) : Wish()
        data class ChangeAlertTimeBefore(val type: AlertTimeBeforeType) : Wish()
        data class ChangeFollowUpAfterEventsAlert(val value: Boolean) : Wish()
        object HideAlertTimeBefore : Wish()
        object NavigateBack : Wish()
    }

    sealed class Effect {
        object LoadingStarted : Effect()
        data class NotificationSettingsLoaded(val settings: NotificationSettingsEntity) : Effect()
        /**
         * Nullable because change effects copy state.notificationSettings, which is null until
         * loading succeeds.
         */
        data class NotificationSettingsUpdated(val settings: NotificationSettingsEntity?) : Effect()
        object NoEffect : Effect()
        object AllDayEventAlertTimeShown : Effect()
        object AllDayEventAlertTimeHidden : Effect()
        data class AlertTimeBeforeShown(val type: ActivityAlertType) : Effect()
        object AlertTimeBeforeHidden : Effect()
        data class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
    }

    data class State(
        val notificationSettings: NotificationSettingsEntity? = null,
        val selectedAlertType: ActivityAlertType? = null,
        val alertTimeBeforeVisible: Boolean = false,
        val alertAllDayEventTimeVisible: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null,
    )

    sealed class News {
        object NotificationSettingsUpdated : News()
        object BackClicked : News()
        data class FollowUpAfterEventsAlertChanged(val enabled: Boolean) : News()
        data class BeforeMeetingAlertChanged(val enabled: Boolean) : News()
        data class CallAlertChanged(val enabled: Boolean) : News()
        data class CustomActivityAlertChanged(val enabled: Boolean) : News()
    }

    object Reducer : Function2<State, Effect, State> {
        /**
         * NotificationSettingsUpdated closes both pickers but leaves selectedAlertType as it was.
         * Only AlertTimeBeforeHidden resets it.
         */
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                is Effect.NoEffect -> state
                is Effect.NotificationSettingsLoaded -> state.copy(
                    notificationSettings = effect.settings
                )
                is Effect.NotificationSettingsUpdated -> state.copy(
                    notificationSettings = effect.settings,
                    alertTimeBeforeVisible = false,
                    alertAllDayEventTimeVisible = false
                )
                is Effect.AlertTimeBeforeShown -> state.copy(
                    alertTimeBeforeVisible = true,
                    selectedAlertType = effect.type
                )
                // Clearing selectedAlertType matters for later changes. A ChangeAlertTimeBefore
                // sent after hiding falls into the actor's else branch, so it changes no field.
                Effect.AlertTimeBeforeHidden -> state.copy(
                    alertTimeBeforeVisible = false,
                    selectedAlertType = null,
                )
                Effect.AllDayEventAlertTimeShown -> state.copy(
                    alertAllDayEventTimeVisible = true,
                )
                Effect.AllDayEventAlertTimeHidden -> state.copy(
                    alertAllDayEventTimeVisible = false,
                )
                is Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
                is Effect.ClearErrors -> state.copy(error = null)
            }

    }

    // Runs after the reducer, with the reduced state. The returned wish re-enters the actor, which
    // reads the settings just stored. It cannot loop, because updateNotificationSettings emits
    // only NoEffect.
    object PostProcessor : Function3<Wish, Effect, State, Wish?> {
        // Every local settings change is saved right away.
        override fun invoke(action: Wish, effect: Effect, state: State): Wish? =
            when (effect) {
                is Effect.NotificationSettingsUpdated -> {
                    Wish.UpdateNotificationSettings
                }
                else -> null
            }
    }

    object NewsPublisher : Function3<Wish, Effect, State, News?> {
        /**
         * Receives the state after the reducer applied the effect, so values read from it are the
         * new ones.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when {
                // Saving the settings publishes NotificationSettingsUpdated; each toggle
                // publishes its own news.
                wish == Wish.UpdateNotificationSettings -> {
                    // Matched on the wish rather than the effect, so it does not depend on whether
                    // any settings were present to save.
                    News.NotificationSettingsUpdated
                }
                wish == Wish.NavigateBack -> {
                    News.BackClicked
                }
                // Reads the stored value rather than the wish's value. If no settings were loaded,
                // the copy was null and this reports false.
                wish is Wish.ChangeFollowUpAfterEventsAlert -> {
                    News.FollowUpAfterEventsAlertChanged(
                        state.notificationSettings?.followUpAfterEventAlert ?: false
                    )
                }
                // Type Task is not listed, so changing the task alert time publishes no news. For
                // example, with Call selected and Never chosen, the result is
                // CallAlertChanged(false).
                wish is Wish.ChangeAlertTimeBefore -> {
                    when (state.selectedAlertType) {
                        ActivityAlertType.Event -> News.BeforeMeetingAlertChanged(
                            wish.type != AlertTimeBeforeType.Never
                        )
                        ActivityAlertType.Call -> News.CallAlertChanged(
                            wish.type != AlertTimeBeforeType.Never
                        )
                        ActivityAlertType.Activity -> News.CustomActivityAlertChanged(
                            wish.type != AlertTimeBeforeType.Never
                        )
                        else -> null
                    }
                }
                else -> null
            }
    }

    // Holds the two use cases and maps each wish to an Observable of effects. Only the load and
    // update branches do asynchronous work; the others emit a single effect at once.
    class Actor(
        private val getNotificationSettingsUseCase: GetNotificationSettingsUseCase,
        private val updateNotificationSettingsUseCase: UpdateNotificationSettingsUseCase
    ) : Function2<State, Wish, Observable<Effect>> {

        /**
         * observeOn moves every effect to the Android main thread before it reaches the reducer
         * and the publishers.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                is Wish.LoadNotificationSettings -> loadNotificationSettings()
                is Wish.UpdateNotificationSettings -> updateNotificationSettings(state)
                is Wish.ShowAlertTimeBefore -> showAlertTimeBefore(wish.type)
                is Wish.ChangeAlertTimeBefore -> changeAlertTimeBefore(wish.type, state)
                is Wish.HideAlertTimeBefore -> hideAlertTimeBefore()
                is Wish.ChangeFollowUpAfterEventsAlert -> changeFollowUpAfterEventsAlert(wish.value, state)
                is Wish.NavigateBack -> noEffect()
            }.onError(Effect.ClearErrors) { error ->
                Effect.ErrorOccurred(error)
            }
                .observeOn(AndroidSchedulers.mainThread())

        /**
         * startWith emits NoEffect immediately, so the feature sees an effect before the use case
         * result arrives. The loaded settings then replace State.notificationSettings.
         */
        private fun loadNotificationSettings(): Observable<Effect> =
            getNotificationSettingsUseCase()
                .toObservable()
                .map<Effect> { Effect.NotificationSettingsLoaded(it) }
                .startWith(Effect.NoEffect)

        /**
         * With settings present, it saves them and emits NoEffect before the save starts and again
         * after it completes. With no settings loaded, it saves nothing and emits a single
         * NoEffect.
         */
        private fun updateNotificationSettings(state: State): Observable<Effect> =
            state.notificationSettings?.let {
                updateNotificationSettingsUseCase(it)
                    .andThen(Observable.just<Effect>(Effect.NoEffect))
                    .startWith(Effect.NoEffect)
            } ?: noEffect()

        private fun showAlertTimeBefore(type: ActivityAlertType): Observable<Effect> =
            Observable.just(Effect.AlertTimeBeforeShown(type))

        /**
         * Writes the string form of type into the one field that matches the selected alert type.
         * With nothing selected it passes the current settings through unchanged. That still
         * yields NotificationSettingsUpdated, which closes the pickers and, through the
         * post-processor, triggers a save.
         */
        private fun changeAlertTimeBefore(type: AlertTimeBeforeType, state: State): Observable<Effect> =
            Observable.just(
                Effect.NotificationSettingsUpdated(
                    when(state.selectedAlertType) {
                            ActivityAlertType.Event -> state.notificationSettings?.copy(
                                eventAlertTimeBefore = type.toString(),
                            )

                        ActivityAlertType.Task -> state.notificationSettings?.copy(
                                taskAlertTimeBefore = type.toString(),
                            )
                        ActivityAlertType.Call -> state.notificationSettings?.copy(
                                callAlertTimeBefore = type.toString()
                            )
                        ActivityAlertType.Activity -> state.notificationSettings?.copy(
                                activityAlertTimeBefore = type.toString()
                            )
                        else -> state.notificationSettings
                    }
                )
            )

        private fun hideAlertTimeBefore(): Observable<Effect> =
            Observable.just(Effect.AlertTimeBeforeHidden)

        /**
         * Stores the wish's value. With no loaded settings the update carries null.
         */
        private fun changeFollowUpAfterEventsAlert(value: Boolean, state: State): Observable<Effect> =
            Observable.just(
                Effect.NotificationSettingsUpdated(
                    state.notificationSettings?.let {
                        it.copy(
                            followUpAfterEventAlert = value,
                        )
                    }
                )
            )

        /**
         * Shared by NavigateBack and the no-settings save path, so the feature still gets one
         * effect to reduce and publish news for.
         */
        private fun noEffect(): Observable<Effect> = Observable.just(Effect.NoEffect)

    }

    // Runs once when the feature is created, so settings start loading without any wish from the
    // view.
    object Bootstrapper : Function0<Observable<Wish>> {
        override fun invoke(): Observable<Wish> = Observable.just(
            Wish.LoadNotificationSettings
        )
    }
}
