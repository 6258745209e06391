/*
 * Runs the contact reminder screen's state as an MVICore feature: it keeps the reminder period as
 * typed text, checks it on save and reports save and back requests to the outside as news. Each
 * Wish goes to Actor, which turns it into an Effect stream. Reducer folds each Effect into State.
 * NewsPublisher looks at the same wish and effect to decide what news to publish. A failed stream
 * is passed to onError with ClearErrors and a mapper that wraps the error in ErrorOccurred.
 */
package com.prilelin.client.features.contactreminder

import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.RemindPeriodType
import com.prilelin.client.domain.errors.ValidationError
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class ContactReminderFeature : ActorReducerFeature<ContactReminderFeature.Wish,
        ContactReminderFeature.Effect, ContactReminderFeature.State, ContactReminderFeature.News>(
    initialState = State(),
    actor = Actor,
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {
    /**
     * The period stays a String so State can hold any raw input, including invalid text; it
     * defaults to the string form of the weekly period. error holds the last failure until
     * ClearErrors resets it.
     */
    data class State(
        val period: String = RemindPeriodType.Weekly.period.toString(),
        val error: Throwable? = null
    )

    sealed class Wish {
        class ChangedPeriod(val period: String) : Wish()
        object SavePeriod : Wish()
        object NavigateBack : Wish()
    }

    sealed class Effect {
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
        object NoEffect : Effect()
        class PeriodChanged(val period: String) : Effect()
        class PeriodSaved(val period: Int) : Effect()
    }

    sealed class News {
        class SaveClicked(val period: Int) : News()
        object BackClicked : News()
    }

    object Actor : (State, Wish) -> Observable<out Effect> {

        override fun invoke(state: State, wish: Wish): Observable<Effect> {
            return when (wish) {
                is Wish.ChangedPeriod -> changedPeriod(wish.period)
                // Saving validates the period already in State, not a payload, so an edit has to
                // be reduced through ChangedPeriod before SavePeriod can see it.
                Wish.SavePeriod -> savePeriod(state.period)
                // NavigateBack still emits NoEffect so NewsPublisher runs for this wish and can
                // publish BackClicked.
                Wish.NavigateBack -> noEffect()
            }.onError(Effect.ClearErrors) { error -> Effect.ErrorOccurred(error) }
                .observeOn(AndroidSchedulers.mainThread())
        }

        private fun changedPeriod(period: String): Observable<Effect> {
            return Observable.just(Effect.PeriodChanged(period))
        }

        private fun savePeriod(period: String): Observable<Effect> {
            // The bounds are inclusive. "0" and "3651" fail the range check, "abc" fails
            // toIntOrNull, and "1" and "3650" pass.
            return if (period.isEmpty() || period.toIntOrNull() == null || (period.toInt() < MIN_PERIOD_DAYS || period.toInt() > MAX_PERIOD_DAYS)) {
                // This error reaches the onError mapper in invoke, which wraps it in
                // ErrorOccurred; the reducer then stores it in State.
                Observable.error(ValidationError())
            } else {
                Observable.just(Effect.PeriodSaved(period.toInt()))
            }
        }

        private fun noEffect(): Observable<Effect> {
            return Observable.just(Effect.NoEffect)
        }
    }

    object Reducer : (State, Effect) -> State {

        override fun invoke(state: State, effect: Effect): State {
            return when (effect) {
                Effect.ClearErrors -> state.copy(error = null)
                is Effect.ErrorOccurred -> state.copy(error = effect.error)
                is Effect.PeriodChanged -> state.copy(period = effect.period)
                // NoEffect and PeriodSaved leave State unchanged; a successful save shows up only
                // as SaveClicked news.
                Effect.NoEffect -> state
                is Effect.PeriodSaved -> state
            }
        }
    }

    object NewsPublisher : (Wish, Effect, State) -> News? {

        override fun invoke(wish: Wish, effect: Effect, state: State): News? {
            return when (wish) {
                // Back news is published for NavigateBack whatever effect came with it; for any
                // other wish, only PeriodSaved leads to news.
                Wish.NavigateBack -> return News.BackClicked
                else -> when (effect) {
                    is Effect.PeriodSaved -> News.SaveClicked(effect.period)
                    else -> null
                }
            }
        }
    }

    private companion object {
        const val MIN_PERIOD_DAYS = 1
        const val MAX_PERIOD_DAYS = 3650
    }
}
