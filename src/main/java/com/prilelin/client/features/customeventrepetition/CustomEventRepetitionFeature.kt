/*
 * Runs the screen where a user builds a custom repeat rule for an event, using MVICore's
 * actor/reducer/news pipeline. Each Wish from the UI goes to Actor, which turns it into an
 * Observable of Effects that is observed on the Android main thread. Reducer folds each Effect
 * into the immutable State. NewsPublisher then looks at the wish, the effect and the new state to
 * emit one-off News for the host: a built RecurrenceRule on save, or a back request.
 */
package com.prilelin.client.features.customeventrepetition

import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rrule.Frequency
import com.prilelin.client.common.vendor.rrule.RecurrenceRule
import com.prilelin.client.common.vendor.rrule.WeekDay
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.errors.ValidationError
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * State() is evaluated once, when the feature is built, so the default startDay is fixed at that
 * moment and never changes afterwards, since no Effect updates it.
 */
class CustomEventRepetitionFeature :
    ActorReducerFeature<CustomEventRepetitionFeature.Wish, CustomEventRepetitionFeature.Effect, CustomEventRepetitionFeature.State, CustomEventRepetitionFeature.News>(
        initialState = State(),
        actor = Actor,
        reducer = Reducer,
        newsPublisher = NewsPublisher
    ) {

    /**
     * interval holds the raw text the user typed and is only checked on save, so it may be empty
     * or non-numeric until then; error holds the last failure reported through ErrorOccurred.
     */
    data class State(
        val interval: String = "1",
        val frequency: Frequency = Frequency.Daily,
        val startDay: WeekDay = WeekDay.getCurrentDay(),
        val byDays: List<WeekDay> = emptyList(),
        val frequencyValuesVisible: Boolean = false,
        val error: Throwable? = null
    )

    /**
     * Wish holds the inputs from the UI; NavigateBack changes no state and exists only to trigger
     * News.BackClicked.
     */
    sealed class Wish {
        class ChangedInterval(val interval: String) : Wish()
        class ChangedFrequency(val frequency: Frequency) : Wish()
        object ShowFrequencyValues : Wish()
        object HideFrequencyValues : Wish()
        class ChangedByDays(val byDays: List<WeekDay>) : Wish()
        object SaveEventRepetition : Wish()
        object NavigateBack : Wish()
    }

    /**
     * ClearErrors is never built by the Actor's branch helpers and is produced only by the onError
     * call in the Actor.
     */
    sealed class Effect {
        object NoEffect : Effect()
        class IntervalChanged(val interval: String) : Effect()
        class FrequencyChanged(val frequency: Frequency) : Effect()
        object FrequencyValuesShown : Effect()
        object FrequencyValuesHidden : Effect()
        class ByDaysChanged(val byDays: List<WeekDay>) : Effect()
        class EventRepetitionSaved(val recurrenceRule: RecurrenceRule) : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
    }

    /**
     * News holds one-shot signals for the host, and none of them is stored in State.
     */
    sealed class News {
        class SaveClicked(val recurrenceRule: RecurrenceRule) : News()
        object BackClicked : News()
    }

    /**
     * Each Wish maps to exactly one helper, and each helper emits a single Effect or, on a failed
     * save, an error.
     */
    object Actor : Function2<State, Wish, Observable<out Effect>> {
        override fun invoke(state: State, wish: Wish): Observable<Effect> {
            val observable = when (wish) {
                is Wish.ChangedInterval -> changedInterval(
                    wish.interval
                )
                is Wish.ChangedFrequency -> changedFrequency(
                    wish.frequency
                )
                Wish.ShowFrequencyValues -> showFrequencyValues()
                Wish.HideFrequencyValues -> hideFrequencyValues()
                is Wish.ChangedByDays -> changedByDays(
                    wish.byDays
                )
                Wish.SaveEventRepetition -> saveEventRepetition(
                    state
                )
                Wish.NavigateBack -> noEffect()
            }
            // ClearErrors and a throwable-to-ErrorOccurred mapping are passed to onError, so the
            // error field is set or reset only through these effects.
            return observable
                .onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())
        }

        private fun changedInterval(repeatsCount: String): Observable<Effect> =
            Observable.just(Effect.IntervalChanged(repeatsCount))

        private fun changedFrequency(frequency: Frequency): Observable<Effect> =
            Observable.just(Effect.FrequencyChanged(frequency))

        private fun changedByDays(byDays: List<WeekDay>): Observable<Effect> =
            Observable.just(Effect.ByDaysChanged(byDays))

        /**
         * The interval must parse to an Int from 1 to 999; an unparseable value counts as 0. For
         * example, "0", "abc" and "1000" each fail with ValidationError, while "12" passes.
         */
        private fun saveEventRepetition(state: State): Observable<Effect> =
            if (
                state.interval.isEmpty()
                || (state.interval.toIntOrNull() ?: 0) < MIN_INTERVAL
                || (state.interval.toIntOrNull() ?: 0) > MAX_INTERVAL
            ) {
                Observable.error(ValidationError())
            } else {
                // toInt() here cannot throw, because the check above already proved that the text
                // parses.
                Observable
                    .just(
                        Effect.EventRepetitionSaved(
                            RecurrenceRule.Builder()
                                .startDay(state.startDay)
                                .interval(state.interval.toInt())
                                .frequency(state.frequency)
                                .byDays(state.byDays)
                                .build()
                        )
                    )
            }

        private fun showFrequencyValues(): Observable<Effect> =
            Observable.just(Effect.FrequencyValuesShown)

        private fun hideFrequencyValues(): Observable<Effect> =
            Observable.just(Effect.FrequencyValuesHidden)

        private fun noEffect(): Observable<Effect> =
            Observable.just(Effect.NoEffect)
    }

    /**
     * A pure state transition. Picking a frequency also sets frequencyValuesVisible to false,
     * which closes the value list in the same step. EventRepetitionSaved leaves State unchanged,
     * because its rule is delivered only through News.
     */
    object Reducer : Function2<State, Effect, State> {
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                Effect.NoEffect -> state
                is Effect.IntervalChanged ->
                    state.copy(interval = effect.interval)
                is Effect.FrequencyChanged ->
                    state.copy(frequency = effect.frequency, frequencyValuesVisible = false)
                Effect.FrequencyValuesShown ->
                    state.copy(frequencyValuesVisible = true)
                Effect.FrequencyValuesHidden ->
                    state.copy(frequencyValuesVisible = false)
                is Effect.ByDaysChanged ->
                    state.copy(byDays = effect.byDays)
                is Effect.EventRepetitionSaved ->
                    state
                is Effect.ErrorOccurred ->
                    state.copy(error = effect.error)
                Effect.ClearErrors ->
                    state.copy(error = null)
            }
    }

    /**
     * The result is null for every other wish/effect pair, so those steps publish nothing.
     */
    object NewsPublisher : Function3<Wish, Effect, State, News?> {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when {
                // The wish is checked first. NavigateBack produces NoEffect, so only the wish can
                // identify it.
                wish is Wish.NavigateBack -> CustomEventRepetitionFeature.News.BackClicked
                effect is Effect.EventRepetitionSaved -> CustomEventRepetitionFeature.News.SaveClicked(effect.recurrenceRule)
                else -> null
            }
    }

    /**
     * These are the inclusive bounds that saveEventRepetition checks against the parsed interval.
     */
    private companion object {
        const val MIN_INTERVAL = 1
        const val MAX_INTERVAL = 999
    }
}
