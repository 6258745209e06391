/*
 * Runs the notification settings screen as an MVICore feature whose wishes pass unchanged to the
 * Actor as actions. At start the Bootstrapper asks for the stored settings, which the Actor loads
 * and the Reducer keeps in State. Each alert toggle makes the Actor emit an edited copy of those
 * settings. The Reducer stores that copy, and the PostProcessor then fires
 * UpdateNotificationSettings, which saves the settings and the push configuration and may lead on
 * to ShowSystemNotificationSettings. Navigation wishes change no state and only surface as News
 * for the host to act on.
 */
package com.prilelin.client.features.notifications

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.AlertTimeBeforeType
import com.prilelin.client.domain.entities.NotificationSettingsEntity
import com.prilelin.client.domain.usecases.ChangePushConfigurationUseCase
import com.prilelin.client.domain.usecases.GetNotificationSettingsUseCase
import com.prilelin.client.domain.usecases.GetSystemNotificationsSettingsUseCase
import com.prilelin.client.domain.usecases.ShowSystemNotificationSettingsUseCase
import com.prilelin.client.domain.usecases.UpdateNotificationSettingsUseCase
import com.vanniktech.rxpermission.RxPermission
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Passes its use cases to a single Actor. The Reducer, PostProcessor and NewsPublisher are
 * stateless objects, so all changing data lives in State.
 */
class NotificationsFeature(
    getNotificationSettingsUseCase: GetNotificationSettingsUseCase,
    updateNotificationSettingsUseCase: UpdateNotificationSettingsUseCase,
    changePushConfigurationUseCase: ChangePushConfigurationUseCase,
    showSystemNotificationSettingsUseCase: ShowSystemNotificationSettingsUseCase,
    getSystemNotificationsSettingsUseCase: GetSystemNotificationsSettingsUseCase,
    rxPermission: RxPermission
) : BaseFeature<NotificationsFeature.Wish, NotificationsFeature.Wish, NotificationsFeature.Effect, NotificationsFeature.State, NotificationsFeature.News>(
    initialState = State(),
    bootstrapper = Bootstrapper,
    wishToAction = { wish -> wish },
    actor = Actor(
        getNotificationSettingsUseCase = getNotificationSettingsUseCase,
        updateNotificationSettingsUseCase = updateNotificationSettingsUseCase,
        changePushConfigurationUseCase = changePushConfigurationUseCase,
        showSystemNotificationSettingsUseCase = showSystemNotificationSettingsUseCase,
        getSystemNotificationsSettingsUseCase = getSystemNotificationsSettingsUseCase,
        rxPermission = rxPermission
    ),
    reducer = Reducer,
    postProcessor = PostProcessor,
    newsPublisher = NewsPublisher
) {
    // notificationSettings stays null until the first load succeeds. While it is null, every
    // toggle yields a null copy and saving is skipped. isLoading is set by LoadingStarted and
    // cleared by a loaded result or an error.
    data class State(
        val notificationSettings: NotificationSettingsEntity? = null,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    // Wishes are also the feature's actions, since wishToAction returns them unchanged.
    // UpdateNotificationSettings and ShowSystemNotificationSettings are also sent by the
    // PostProcessor, not only by the UI.
    sealed class Wish {
        data object LoadNotificationSettings : Wish()
        data class UpdateNotificationSettings(val showSystemSettings: Boolean) : Wish()
        data class ChangeNotificationAlert(val enabled: Boolean) : Wish()
        data class ChangeMessageAlert(val value: Boolean) : Wish()
        data class ChangeWatchedEmailAlert(val value: Boolean) : Wish()
        data class ChangeWebformAlert(val value: Boolean) : Wish()
        data class ChangeNewResponseAlert(val value: Boolean) : Wish()
        data object ShowSystemNotificationSettings : Wish()
        data object ShowDailyAlert : Wish()
        data object ShowTasks : Wish()
        data object ShowActivities : Wish()
        data object NavigateBack : Wish()
    }

    // Outputs of the Actor. NotificationSettingsUpdated and SystemNotificationsSettingsShown also
    // drive the PostProcessor's follow-up actions, while NoEffect leaves state untouched.
    sealed class Effect {
        data object NoEffect : Effect()
        data object LoadingStarted : Effect()
        data class ErrorOccurred(val error: Throwable) : Effect()
        data object ClearErrors : Effect()
        data class NotificationSettingsLoaded(val settings: NotificationSettingsEntity) : Effect()
        data class NotificationSettingsUpdated(val settings: NotificationSettingsEntity?, val showSystemSettings: Boolean = false) : Effect()
        data object SystemNotificationsSettingsShown : Effect()
    }

    // Chosen from the wish being handled, not from the effect, so the host learns of toggles and
    // navigation clicks whether or not settings were loaded.
    sealed class News {
        data class MessageOpensClicksAlertChanged(val value: Boolean) : News()
        data class WatchedEmailAlertChanged(val value: Boolean) : News()
        data class AssigneeChangeAlertChanged(val value: Boolean) : News()
        data class NewWebFormResponseAlertChanged(val value: Boolean) : News()
        data object BackClicked : News()
        data object DailyAlertClicked : News()
        data object TasksClicked : News()
        data object ActivitiesClicked : News()
    }

    // Emits LoadNotificationSettings once when the feature starts, so the screen needs no explicit
    // load wish.
    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke() =
            Observable.just<Wish>(Wish.LoadNotificationSettings)
    }

    // Turns each action into a stream of effects. Toggle handlers only compute new settings.
    // Saving happens later in updateNotificationSettings, which the PostProcessor triggers after
    // the Reducer has stored the edited copy, so it reads the new values from state.
    class Actor(
        private val getNotificationSettingsUseCase: GetNotificationSettingsUseCase,
        private val updateNotificationSettingsUseCase: UpdateNotificationSettingsUseCase,
        private val changePushConfigurationUseCase: ChangePushConfigurationUseCase,
        private val showSystemNotificationSettingsUseCase: ShowSystemNotificationSettingsUseCase,
        private val getSystemNotificationsSettingsUseCase: GetSystemNotificationsSettingsUseCase,
        private val rxPermission: RxPermission
    ) : (State, Wish) -> Observable<out Effect> {

        /**
         * Every branch's stream goes through the shared onError helper, given ClearErrors and a
         * mapper that wraps a throwable in ErrorOccurred. It then switches to the Android main
         * thread before effects move on.
         */
        override fun invoke(state: State, wish: Wish) =
            when (wish) {
                Wish.LoadNotificationSettings -> loadNotificationSettings()
                is Wish.UpdateNotificationSettings -> updateNotificationSettings(state, wish.showSystemSettings)
                is Wish.ChangeNotificationAlert -> changeNotificationAlert(wish.enabled, state)
                is Wish.ChangeMessageAlert -> changeMessageAlert(wish.value, state)
                is Wish.ChangeWatchedEmailAlert -> changeWatchedEmailAlert(wish.value, state)
                is Wish.ChangeWebformAlert -> changeWebformAlert(wish.value, state)
                is Wish.ChangeNewResponseAlert -> changeNewResponseAlert(wish.value, state)
                // Opens the system screen. The PostProcessor sends this wish after
                // SystemNotificationsSettingsShown.
                Wish.ShowSystemNotificationSettings -> showSystemNotificationSettings()
                // These four navigation wishes need no state change. Their single NoEffect still
                // lets the NewsPublisher emit the matching click news.
                Wish.ShowDailyAlert -> noEffect()
                Wish.ShowTasks -> noEffect()
                Wish.ShowActivities -> noEffect()
                Wish.NavigateBack -> noEffect()
            }
            .onError(Effect.ClearErrors) { error -> Effect.ErrorOccurred(error) as Effect }
            .observeOn(AndroidSchedulers.mainThread())

        /**
         * Emits LoadingStarted first so the Reducer sets isLoading before the fetch. The fetched
         * entity then arrives as NotificationSettingsLoaded, which clears it.
         */
        private fun loadNotificationSettings() =
            getNotificationSettingsUseCase()
                .toObservable()
                .map { notificationSettings -> Effect.NotificationSettingsLoaded(notificationSettings) as Effect }
                .startWith(Effect.LoadingStarted)

        /**
         * Without loaded settings nothing is saved and only NoEffect is returned. Otherwise the
         * settings are saved, then the four push flags are sent, then one more effect decides
         * whether the system settings open.
         */
        private fun updateNotificationSettings(state: State, showSystemSettings: Boolean) =
            state.notificationSettings?.run {
                // Keys are the push configuration names the use case receives, each mapped to the
                // matching alert flag of the stored settings.
                val configuration = mapOf(
                    "marketing_notifications" to messageAlert,
                    "tw_notifications" to watchedEmailAlert,
                    "webforms_notifications" to webformAlert,
                    "webforms_granular_notifications" to newResponseAlert
                )

                // The calls that produce both andThen arguments, including the check of system
                // notifications, run while the chain is built, before the save runs. andThen only
                // delays subscribing to them until the previous step completes.
                updateNotificationSettingsUseCase(this)
                    .andThen(changePushConfigurationUseCase(configuration))
                    // Asks for the system settings when requested or when system notifications are turned off
                    .andThen(
                        if (!showSystemSettings && getSystemNotificationsSettingsUseCase()) {
                            // Example: showSystemSettings false with system notifications on gives
                            // NoEffect, so nothing more happens.
                            Observable.just<Effect>(Effect.NoEffect)
                        } else {
                            // Reached when showSystemSettings is true or system notifications are
                            // off. The PostProcessor turns this effect into
                            // ShowSystemNotificationSettings.
                            Observable.just<Effect>(Effect.SystemNotificationsSettingsShown)
                        }
                    )
                    .startWith(Effect.NoEffect)
            } ?: noEffect()


        /**
         * Sets all the alert flags and all four alert times from one value. Example: enabled false
         * writes Never to each time and sets showSystemSettings true, so the system settings
         * screen opens after saving. Enabled true writes TenMinutes and opens that screen only if
         * system notifications are off.
         */
        private fun changeNotificationAlert(enabled: Boolean, state: State) =
            Observable.just(
                Effect.NotificationSettingsUpdated(
                    state.notificationSettings?.copy(
                        messageAlert = enabled,
                        watchedEmailAlert = enabled,
                        webformAlert = enabled,
                        newResponseAlert = enabled,
                        eventAlertBefore = enabled,
                        taskAlertBefore = enabled,
                        callAlertBefore = enabled,
                        activityAlertBefore = enabled,
                        eventAlertTimeBefore = if (enabled) AlertTimeBeforeType.TenMinutes.toString() else AlertTimeBeforeType.Never.toString(),
                        taskAlertTimeBefore = if (enabled) AlertTimeBeforeType.TenMinutes.toString() else AlertTimeBeforeType.Never.toString(),
                        callAlertTimeBefore = if (enabled) AlertTimeBeforeType.TenMinutes.toString() else AlertTimeBeforeType.Never.toString(),
                        activityAlertTimeBefore = if (enabled) AlertTimeBeforeType.TenMinutes.toString() else AlertTimeBeforeType.Never.toString(),
                        allDayEventAlert = enabled,
                        followUpAfterEventAlert = enabled,
                        dueTaskAlert = enabled,
                        taskAssigneeAlert = enabled,
                        dailyAlert = enabled
                    ),
                    showSystemSettings = !enabled
                ) as Effect
            )

        /**
         * Stores wish.value, the same value NewsPublisher sends in its news.
         */
        private fun changeMessageAlert(value: Boolean, state: State) =
            Observable.just(
                Effect.NotificationSettingsUpdated(
                    state.notificationSettings?.copy(
                        messageAlert = value
                    )
                ) as Effect
            )

        /**
         * Like the other single-flag handlers, it returns one NotificationSettingsUpdated whose
         * showSystemSettings defaults to false. The system screen then opens after saving only
         * when system notifications are off.
         */
        private fun changeWatchedEmailAlert(value: Boolean, state: State) =
            Observable.just(
                Effect.NotificationSettingsUpdated(
                    state.notificationSettings?.copy(
                        watchedEmailAlert = value
                    )
                ) as Effect
            )

        private fun changeWebformAlert(value: Boolean, state: State) =
            Observable.just(
                Effect.NotificationSettingsUpdated(
                    state.notificationSettings?.copy(
                        webformAlert = value
                    )
                ) as Effect
            )

        private fun changeNewResponseAlert(value: Boolean, state: State) =
            Observable.just(
                Effect.NotificationSettingsUpdated(
                    state.notificationSettings?.copy(
                        newResponseAlert = value
                    )
                ) as Effect
            )

        /**
         * Emits NoEffect at once, then a second NoEffect once the use case completes. Neither
         * changes state.
         */
        private fun showSystemNotificationSettings() =
            showSystemNotificationSettingsUseCase()
                .andThen(Observable.just<Effect>(Effect.NoEffect))
                .startWith(Effect.NoEffect)

        /**
         * Shared single-effect stream for wishes that need no work and for updates made while no
         * settings are loaded.
         */
        private fun noEffect() = Observable.just<Effect>(Effect.NoEffect)
    }

    // Pure state transition and the only place State is rewritten.
    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                Effect.NoEffect -> state
                is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
                // Drops only the error and keeps isLoading as it is.
                Effect.ClearErrors -> state.copy(error = null)
                // Leaves any earlier error in place. ErrorOccurred and NotificationSettingsLoaded
                // are the effects that reset isLoading.
                Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.NotificationSettingsLoaded -> state.copy(isLoading = false, notificationSettings = effect.settings)
                is Effect.NotificationSettingsUpdated -> state.copy(notificationSettings = effect.settings)
                // This effect exists only for the PostProcessor, so state is kept.
                Effect.SystemNotificationsSettingsShown -> state
            }
    }

    // Chains follow-up actions: a stored settings edit leads to saving it, and a save that asks
    // for the system screen leads to opening it. Example: ChangeMessageAlert gives
    // NotificationSettingsUpdated, then UpdateNotificationSettings(false), then possibly
    // SystemNotificationsSettingsShown, then ShowSystemNotificationSettings. Saving never emits
    // NotificationSettingsUpdated, so the chain ends rather than looping.
    object PostProcessor : (Wish, Effect, State) -> Wish? {
        override fun invoke(wish: Wish, effect: Effect, state: State) =
            when (effect) {
                is Effect.NotificationSettingsUpdated -> Wish.UpdateNotificationSettings(effect.showSystemSettings)
                Effect.SystemNotificationsSettingsShown -> Wish.ShowSystemNotificationSettings
                // All other effects end the chain.
                Effect.NoEffect -> null
                is Effect.ErrorOccurred -> null
                Effect.ClearErrors -> null
                Effect.LoadingStarted -> null
                is Effect.NotificationSettingsLoaded -> null
            }
    }

    // Chooses news from the wish alone and ignores effect and state. Loading, saving, bulk toggle
    // and system-screen wishes publish none.
    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State) =
            when (wish) {
                Wish.ShowSystemNotificationSettings -> null
                Wish.LoadNotificationSettings -> null
                is Wish.UpdateNotificationSettings -> null
                is Wish.ChangeNotificationAlert -> null
                is Wish.ChangeMessageAlert -> News.MessageOpensClicksAlertChanged(wish.value)
                is Wish.ChangeWatchedEmailAlert -> News.WatchedEmailAlertChanged(wish.value)
                is Wish.ChangeWebformAlert -> News.AssigneeChangeAlertChanged(wish.value)
                is Wish.ChangeNewResponseAlert -> News.NewWebFormResponseAlertChanged(wish.value)
                // Navigation clicks map one to one to News for the host to handle.
                Wish.ShowDailyAlert -> News.DailyAlertClicked
                Wish.ShowTasks -> News.TasksClicked
                Wish.ShowActivities -> News.ActivitiesClicked
                Wish.NavigateBack -> News.BackClicked
            }
    }
}
