/*
 * Runs the daily-alert notification settings screen as an MVICore feature. The bootstrapper asks
 * for a load at start, the actor turns each wish into a stream of effects, and the reducer folds
 * those effects into State. Editing the alert time or workdays only rewrites the settings held in
 * State. The post-processor then sends an UpdateNotificationSettings wish back in, so each edit is
 * saved through the use cases using the freshly reduced state.
 */
package com.prilelin.client.features.notifications.dailyalert

import com.prilelin.client.features.notifications.dailyalert.DailyAlertNotificationsFeature.Effect
import com.prilelin.client.features.notifications.dailyalert.DailyAlertNotificationsFeature.News
import com.prilelin.client.features.notifications.dailyalert.DailyAlertNotificationsFeature.State
import com.prilelin.client.features.notifications.dailyalert.DailyAlertNotificationsFeature.Wish
import androidx.annotation.CheckResult
import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ActivityAlertType
import com.prilelin.client.domain.entities.NotificationSettingsEntity
import com.prilelin.client.domain.entities.WorkdayType
import com.prilelin.client.domain.usecases.ChangeDailyAlertConfigurationUseCase
import com.prilelin.client.domain.usecases.ChangePushConfigurationUseCase
import com.prilelin.client.domain.usecases.GetNotificationSettingsUseCase
import com.prilelin.client.domain.usecases.UpdateNotificationSettingsUseCase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The identity lambda makes each wish its own action, which is why the actor, post-processor and
 * news publisher all receive a Wish.
 */
class DailyAlertNotificationsFeature constructor(
    getNotificationSettingsUseCase: GetNotificationSettingsUseCase,
    updateNotificationSettingsUseCase: UpdateNotificationSettingsUseCase,
    changePushConfigurationUseCase: ChangePushConfigurationUseCase,
    changeDailyAlertConfigurationUseCase: ChangeDailyAlertConfigurationUseCase
) : BaseFeature<Wish, Wish, Effect, State, News> (
    State(),
    Bootstrapper,
    { wish -> wish },
    Actor(
        getNotificationSettingsUseCase,
        updateNotificationSettingsUseCase,
        changePushConfigurationUseCase,
        changeDailyAlertConfigurationUseCase
    ),
    Reducer,
    PostProcessor,
    NewsPublisher
) {

    sealed class Wish {
        object LoadNotificationSettings : Wish()
        object NavigateBack : Wish()
        object UpdateNotificationSettings : Wish()

        object ShowDailyAlertTime : Wish()
        /**
         * never set to true turns the daily alert off but still stores the given time.
         */
        data class ChangeDailyAlertTime(val time: String, val never: Boolean) : Wish()
        object HideDailyAlertTime : Wish()

        /**
         * The day is stored in the settings by its ordinal, not by the enum value.
         */
        data class ChangeDailyAlertWorkdays(val day: WorkdayType, val checked: Boolean) : Wish()
        object ShowDailyAlertWorkdays : Wish()
        object HideDailyAlertWorkdays : Wish()
    }

    sealed class Effect {
        object LoadingStarted : Effect()
        data class NotificationSettingsLoaded(val settings: NotificationSettingsEntity) : Effect()
        /**
         * Nullable because an edit made while no settings are loaded carries null.
         */
        data class NotificationSettingsUpdated(val settings: NotificationSettingsEntity?) : Effect()

        object DailyAlertTimeShown : Effect()
        object DailyAlertTimeHidden : Effect()

        object DailyAlertWorkdaysShown : Effect()
        object DailyAlertWorkdaysHidden : Effect()

        data class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
        /**
         * Leaves State unchanged; used as a leading placeholder value and for wishes that change
         * nothing.
         */
        object NoEffect : Effect()
    }

    sealed class News {
        object NotificationSettingsUpdated : News()
        object BackClicked : News()
        data class DailyAlertChanged(val value: Boolean) : News()
    }

    // error is set by ErrorOccurred and cleared by ClearErrors; the visibility flags drive the
    // time and workday pickers.
    data class State(
        val notificationSettings: NotificationSettingsEntity? = null,
        val selectedAlertType: ActivityAlertType? = null,
        val alertTimeBeforeVisible: Boolean = false,
        val alertAllDayEventTimeVisible: Boolean = false,
        val dailyTimeVisible: Boolean = false,
        val dailyAlertWorkdaysVisible: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    // Emits a single load wish when the feature starts, so settings are fetched without any input
    // from the UI.
    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> =
            Observable.just<Wish>(Wish.LoadNotificationSettings)
    }

    class Actor(
        private val getNotificationSettingsUseCase: GetNotificationSettingsUseCase,
        private val updateNotificationSettingsUseCase: UpdateNotificationSettingsUseCase,
        private val changePushConfigurationUseCase: ChangePushConfigurationUseCase,
        private val changeDailyAlertConfigurationUseCase: ChangeDailyAlertConfigurationUseCase
    ) : (State, Wish) -> Observable<Effect> {

        /**
         * Every branch shares the same tail. The onError extension is given ClearErrors and a
         * mapping from a Throwable to ErrorOccurred. All effects, including those from use cases,
         * are then observed on the Android main thread before they reach the reducer.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when(wish) {
                Wish.LoadNotificationSettings -> loadNotificationSettings()
                Wish.UpdateNotificationSettings -> updateNotificationSettings(state)

                Wish.ShowDailyAlertTime -> showDailyAlertTime()
                is Wish.ChangeDailyAlertTime ->
                    changeDailyAlertTime(wish.time, wish.never, state)
                Wish.HideDailyAlertTime -> hideDailyAlertTime()

                is Wish.ChangeDailyAlertWorkdays ->
                    changeDailyAlertWorkdays(wish.day, wish.checked, state)
                Wish.ShowDailyAlertWorkdays -> showDailyAlertWorkdays()
                Wish.HideDailyAlertWorkdays -> hideDailyAlertWorkdays()

                // Back navigation changes nothing in State; its one NoEffect is the effect that
                // lets the news publisher emit BackClicked.
                Wish.NavigateBack -> noEffect()
            }
                .onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())

        /**
         * Emits NoEffect first, then NotificationSettingsLoaded once the use case delivers the
         * entity.
         */
        @CheckResult
        private fun loadNotificationSettings() =
            getNotificationSettingsUseCase()
                .toObservable()
                .map<Effect>(Effect::NotificationSettingsLoaded)
                .startWith(Effect.NoEffect)

        /**
         * Runs three steps in order. First it sends the daily alert time and workdays to the alert
         * configuration use case, then it saves the whole entity, then it sets the push flag under
         * the key daily. If any step fails, the later steps do not run. With no settings in State,
         * no use case is called and one NoEffect is emitted.
         */
        @CheckResult
        private fun updateNotificationSettings(state: State) =
            state.notificationSettings
                ?.let { settings ->
                    changeDailyAlertConfigurationUseCase(
                        settings.dailyAlertTime,
                        settings.dailyAlertWorkdays
                    )
                        .flatMapCompletable {
                            // flatMapCompletable drops the configuration result and continues with
                            // the save.
                            updateNotificationSettingsUseCase(settings)
                        }
                        .andThen(changePushConfigurationUseCase(
                            buildMap<String, Boolean> {
                                put("daily", settings.dailyAlert)
                            }
                        ))
                        .andThen(Observable.just<Effect>(Effect.NoEffect))
                        .startWith(Effect.NoEffect)
                } ?: noEffect()

        @CheckResult
        private fun showDailyAlertTime() =
            Observable.just<Effect>(Effect.DailyAlertTimeShown)

        /**
         * Only rewrites State; the save happens when the post-processor reacts to the resulting
         * effect. Example: never = true gives dailyAlert = false, while dailyAlertTime is still
         * set to time. With no loaded settings, the effect carries null.
         */
        @CheckResult
        private fun changeDailyAlertTime(time: String, never: Boolean, state: State) =
            Observable.just<Effect>(Effect.NotificationSettingsUpdated(
                state.notificationSettings
                    ?.copy(
                        dailyAlert = !never,
                        dailyAlertTime = time,
                    )
            ))

        @CheckResult
        private fun hideDailyAlertTime() =
            Observable.just<Effect>(Effect.DailyAlertTimeHidden)

        @CheckResult
        private fun showDailyAlertWorkdays() =
            Observable.just<Effect>(Effect.DailyAlertWorkdaysShown)

        /**
         * toMutableList works on a copy, so the list in the current State is not changed in place.
         */
        @CheckResult
        private fun changeDailyAlertWorkdays(day: WorkdayType, checked: Boolean, state: State) =
            Observable.just<Effect>(Effect.NotificationSettingsUpdated(
                state.notificationSettings?.let { settings ->
                    val workdays = settings.dailyAlertWorkdays?.toMutableList()
                    // Checking a day appends its ordinal and sorts: [0, 2] with ordinal 1 checked
                    // gives [0, 1, 2]. There is no presence check, so checking a day that is
                    // already listed adds it again. Unchecking removes every occurrence of the
                    // ordinal. When the stored list is null, both branches give an empty list, so
                    // a checked day is not added.
                    settings.copy(
                        dailyAlertWorkdays =
                        if (checked) workdays?.apply { add(day.ordinal) }?.sorted() ?: emptyList()
                        else workdays?.filter { it != day.ordinal } ?: emptyList()
                    )
                }
            ))

        @CheckResult
        private fun hideDailyAlertWorkdays() =
            Observable.just<Effect>(Effect.DailyAlertWorkdaysHidden)

        @CheckResult
        private fun noEffect() =
            Observable.just<Effect>(Effect.NoEffect)
    }

    object Reducer : (State, Effect) -> State {

        /**
         * A settings update replaces the held settings, even with null. It also hides the time
         * picker and the before and all-day flags, but it leaves the workdays picker as it was.
         */
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                is Effect.NotificationSettingsLoaded -> state.copy(
                    notificationSettings = effect.settings
                )
                is Effect.NotificationSettingsUpdated -> state.copy(
                    notificationSettings = effect.settings,
                    alertTimeBeforeVisible = false,
                    alertAllDayEventTimeVisible = false,
                    dailyTimeVisible = false
                )
                Effect.DailyAlertTimeShown -> state.copy(
                    dailyTimeVisible = true
                )
                Effect.DailyAlertTimeHidden -> state.copy(
                    dailyTimeVisible = false
                )
                Effect.DailyAlertWorkdaysShown -> state.copy(
                    dailyAlertWorkdaysVisible = true
                )
                Effect.DailyAlertWorkdaysHidden -> state.copy(
                    dailyAlertWorkdaysVisible = false
                )
                // isLoading is set back to false only by ErrorOccurred.
                Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
                Effect.ClearErrors -> state.copy(error = null)
                Effect.NoEffect -> state
            }
    }

    // Turns each settings edit into a save. After NotificationSettingsUpdated is reduced,
    // UpdateNotificationSettings is dispatched, and the actor reads the settings from the already
    // updated State.
    object PostProcessor : (Wish, Effect, State) -> Wish? {

        override fun invoke(action: Wish, effect: Effect, state: State): Wish? =
            when(effect) {
                is Effect.NotificationSettingsUpdated -> Wish.UpdateNotificationSettings
                else -> null
            }
    }

    // Saving the settings publishes NotificationSettingsUpdated; changing the daily alert time
    // publishes DailyAlertChanged.
    object NewsPublisher : (Wish, Effect, State) -> News? {

        /**
         * News depends on the wish alone, so a wish that yields several effects publishes its news
         * once per effect. On success, a save yields NoEffect at its start and again after it
         * finishes.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when {
                wish == Wish.UpdateNotificationSettings ->
                    News.NotificationSettingsUpdated
                wish == Wish.NavigateBack -> News.BackClicked
                // value mirrors the new dailyAlert flag: never = true publishes false.
                wish is Wish.ChangeDailyAlertTime ->
                    News.DailyAlertChanged(value = !wish.never)
                else -> null
            }
    }
}
