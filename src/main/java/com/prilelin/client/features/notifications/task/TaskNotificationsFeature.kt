/*
 * Runs the task notification settings screen as an MVICore feature. The Actor turns each wish into
 * a stream of effects, the Reducer folds those effects into State, and the PostProcessor and
 * NewsPublisher react to each effect. On start the Bootstrapper asks for the settings to be
 * loaded. Local edits only replace the settings held in State. The PostProcessor then feeds
 * UpdateNotificationSettings back, so the Actor saves the edited settings and updates the push
 * configuration. Wishes also serve as actions, through the identity mapping passed to the base
 * class.
 */
package com.prilelin.client.features.notifications.task

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.NotificationSettingsEntity
import com.prilelin.client.domain.usecases.ChangePushConfigurationUseCase
import com.prilelin.client.domain.usecases.GetNotificationSettingsUseCase
import com.prilelin.client.domain.usecases.UpdateNotificationSettingsUseCase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class TaskNotificationsFeature(
    getNotificationSettingsUseCase: GetNotificationSettingsUseCase,
    updateNotificationSettingsUseCase: UpdateNotificationSettingsUseCase,
    changePushConfigurationUseCase: ChangePushConfigurationUseCase

) :
    BaseFeature<TaskNotificationsFeature.Wish, TaskNotificationsFeature.Wish, TaskNotificationsFeature.Effect, TaskNotificationsFeature.State, TaskNotificationsFeature.News>(
        State(),
        Bootstrapper,
        { action -> action },
        Actor(
            getNotificationSettingsUseCase,
            updateNotificationSettingsUseCase,
            changePushConfigurationUseCase
        ),
        Reducer,
        PostProcessor,
        NewsPublisher
    ) {

    sealed class Wish {
        object LoadNotificationSettings : Wish()
        object UpdateNotificationSettings : Wish()

        object ShowDueTaskAlertTime : Wish()
        /**
         * With never set to true the due-task alert is turned off, yet time is still written into
         * the settings as given.
         */
        data class ChangeDueTaskAlertTime(val time: String, val never: Boolean) : Wish()
        object HideDueTaskAlertTime : Wish()
        data class ChangeAssigneeChangeAlert(val value: Boolean): Wish()
        object NavigateBack : Wish()
    }

    sealed class News {
        data class DueTaskAlertTimeChanged(val value: Boolean) : News()
        data class AssigneeChangeAlertChanged(val value: Boolean) : News()
        object NotificationSettingsUpdated : News()
        object BackClicked : News()
    }

    // notificationSettings stays null until the first load succeeds. While it is null, every edit
    // wish leaves it null and the follow-up save does nothing.
    data class State(
        val notificationSettings: NotificationSettingsEntity? = null,
        val alertDueTaskTimeVisible: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    sealed class Effect {
        data class NotificationSettingsLoaded(val settings: NotificationSettingsEntity) : Effect()
        data class NotificationSettingsUpdated(val settings: NotificationSettingsEntity?) : Effect()

        object DueTaskAlertTimeShown : Effect()
        object DueTaskAlertTimeHidden : Effect()

        object LoadingStarted : Effect()
        data class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
        object NoEffect : Effect()
    }

    object Bootstrapper : Function0<Observable<out Wish>> {
        override fun invoke(): Observable<Wish> = Observable.just(Wish.LoadNotificationSettings)
    }

    class Actor(
        private val getNotificationSettingsUseCase: GetNotificationSettingsUseCase,
        private val updateNotificationSettingsUseCase: UpdateNotificationSettingsUseCase,
        private val changePushConfigurationUseCase: ChangePushConfigurationUseCase
    ) : Function2<State, Wish, Observable<out Effect>> {

        /**
         * Picks one effect stream per wish. The state passed in is already reduced, which is why
         * the save that follows an edit sees the edited settings.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> {

            val actionEffectFactory = when (wish) {
                Wish.LoadNotificationSettings -> loadNotificationSettings()
                Wish.NavigateBack -> noEffect()
                Wish.UpdateNotificationSettings -> updateNotificationSettings(state)
                Wish.ShowDueTaskAlertTime -> showDueTaskAlertTime()
                is Wish.ChangeDueTaskAlertTime -> changeDueTaskAlertTime(
                    wish.time,
                    wish.never,
                    state
                )
                Wish.HideDueTaskAlertTime -> hideDueTaskAlertTime()
                is Wish.ChangeAssigneeChangeAlert -> changeAssigneeChangeAlert(state, wish.value)
            }

            // Failures are handed to the onError helper along with ClearErrors and a mapper to
            // ErrorOccurred. Effects are then delivered on the Android main thread.
            return actionEffectFactory
                .onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * The use case result becomes a single NotificationSettingsLoaded. startWith makes a
         * NoEffect arrive first, before the request finishes.
         */
        private fun loadNotificationSettings(): Observable<Effect> =
            getNotificationSettingsUseCase()
                .toObservable()
                .map<Effect> { Effect.NotificationSettingsLoaded(it) }
                .startWith(Effect.NoEffect)

        /**
         * Saves the settings first, then sends the push configuration with the task-assignee flag
         * under tasks_notifications. The two steps are chained with andThen, so a failed save
         * skips the push change. Only NoEffect is emitted: once at the start and once after both
         * steps complete. With no settings loaded, nothing is called and a single NoEffect is
         * returned.
         */
        private fun updateNotificationSettings(state: State): Observable<Effect> =
            state.notificationSettings?.let { settings ->
                updateNotificationSettingsUseCase(settings)
                    .andThen(
                        changePushConfigurationUseCase(
                            mapOf(
                                "tasks_notifications" to settings.taskAssigneeAlert
                            )
                        )
                    )
                    .andThen(Observable.just<Effect>(Effect.NoEffect))
                    .startWith(Effect.NoEffect)
            } ?: noEffect()

        private fun showDueTaskAlertTime(): Observable<Effect> =
            Observable.just(Effect.DueTaskAlertTimeShown)

        /**
         * Builds the edited copy without saving it. For example, never = false sets dueTaskAlert
         * to true, and never = true sets it to false. With no settings loaded, the effect carries
         * null.
         */
        private fun changeDueTaskAlertTime(
            time: String,
            never: Boolean,
            state: State
        ): Observable<Effect> = Observable.just(
            Effect.NotificationSettingsUpdated(
                state.notificationSettings?.copy(
                    dueTaskAlertTime = time,
                    dueTaskAlert = !never
                )
            )
        )

        private fun hideDueTaskAlertTime(): Observable<Effect> =
            Observable.just(Effect.DueTaskAlertTimeHidden)

        private fun changeAssigneeChangeAlert(state: State): Observable<Effect> =
            Observable.just(
                Effect.NotificationSettingsUpdated(state.notificationSettings?.run {
                    copy(taskAssigneeAlert = !taskAssigneeAlert)
                })
            )

        /**
         * Sets the flag to the given value instead of flipping it, so sending the same value twice
         * leaves it as it is.
         */
        private fun changeAssigneeChangeAlert(state: State, value: Boolean): Observable<Effect> =
            Observable.just(
                Effect.NotificationSettingsUpdated(state.notificationSettings?.copy(
                    taskAssigneeAlert = value
                ))
            )

        private fun noEffect(): Observable<Effect> =
            Observable.just(Effect.NoEffect)
    }

    // Turns the previous state and one effect into the next state, with no side effects.
    object Reducer : Function2<State, Effect, State> {
        override fun invoke(state: State, effect: Effect) = when (effect) {
            Effect.LoadingStarted -> state.copy(isLoading = true)
            is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
            Effect.ClearErrors -> state.copy(error = null)

            is Effect.NotificationSettingsLoaded -> state.copy(
                notificationSettings = effect.settings
            )
            is Effect.NotificationSettingsUpdated -> state.copy(
                notificationSettings = effect.settings,
                alertDueTaskTimeVisible = false
            )

            Effect.DueTaskAlertTimeShown -> state.copy(alertDueTaskTimeVisible = true)
            Effect.DueTaskAlertTimeHidden -> state.copy(alertDueTaskTimeVisible = false)

            // NoEffect hands back the same state object unchanged.
            Effect.NoEffect -> state
        }
    }

    // Every local settings change is followed by saving the settings.
    object PostProcessor : Function3<Wish, Effect, State, Wish?> {
        /**
         * Only the effect type is checked, so a save is requested even when the edited settings
         * are null. In that case updateNotificationSettings emits only NoEffect.
         */
        override fun invoke(action: Wish, effect: Effect, state: State) = when (effect) {
            is Effect.NotificationSettingsUpdated -> Wish.UpdateNotificationSettings
            else -> null
        }
    }

    object NewsPublisher : Function3<Wish, Effect, State, News?> {
        /**
         * Saving the settings publishes NotificationSettingsUpdated; each toggle publishes its own
         * news.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State) = when {
            // The news is chosen by the wish that caused the effect, not by the effect itself.
            // That is how NoEffect results, for example from going back, still produce news.
            wish == Wish.UpdateNotificationSettings ->
                News.NotificationSettingsUpdated
            wish == Wish.NavigateBack -> News.BackClicked
            // The news tells whether the alert is now on. For example, never = true gives
            // DueTaskAlertTimeChanged(false).
            wish is Wish.ChangeDueTaskAlertTime -> News.DueTaskAlertTimeChanged(!wish.never)
            wish is Wish.ChangeAssigneeChangeAlert -> News.AssigneeChangeAlertChanged(wish.value)
            else -> null
        }

    }

}
