/*
 * Loads the first page of social signals for one contact and filter type, and tracks loading and
 * error flags. The Bootstrapper sends LoadSocialSignals once when the feature starts. The Actor
 * turns that wish into a stream that emits LoadingStarted first and then SocialSignalsLoaded.
 * Failures are routed through the project's onError helper to ClearErrors or ErrorOccurred. The
 * Reducer folds each effect into State, which the bindings then map for the view.
 */
package com.prilelin.client.features.socialinfo.signals.page

import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.SocialSignalEntity
import com.prilelin.client.domain.entities.SocialSignalFilterType
import com.prilelin.client.domain.usecases.GetSocialSignalsUseCase
import com.prilelin.client.features.socialinfo.signals.page.SignalsPageFeature.Effect
import com.prilelin.client.features.socialinfo.signals.page.SignalsPageFeature.Effect.LoadingStarted
import com.prilelin.client.features.socialinfo.signals.page.SignalsPageFeature.Effect.SocialSignalsLoaded
import com.prilelin.client.features.socialinfo.signals.page.SignalsPageFeature.News
import com.prilelin.client.features.socialinfo.signals.page.SignalsPageFeature.State
import com.prilelin.client.features.socialinfo.signals.page.SignalsPageFeature.Wish
import com.prilelin.client.features.socialinfo.signals.page.SignalsPageFeature.Wish.LoadSocialSignals
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class SignalsPageFeature(
    initialState: State,
    getSocialSignalsUseCase: GetSocialSignalsUseCase
) : ActorReducerFeature<Wish, Effect, State, News>(
    initialState = initialState,
    bootstrapper = Bootstrapper,
    actor = SignalsPageFeature.Actor(getSocialSignalsUseCase),
    reducer = SignalsPageFeature.Reducer
) {

    // MODEL

    data class State(
        val contactId: String,
        val filterType: SocialSignalFilterType,

        val socialSignals: List<SocialSignalEntity> = listOf(),
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    // WISHES

    sealed class Wish {
        /**
         * This is the only wish, and the Bootstrapper sends it at startup, so the list loads
         * without any user action.
         */
        object LoadSocialSignals : Wish()
    }

    // EFFECTS

    sealed class Effect {
        object NoEffect : Effect()
        object LoadingStarted : Effect()
        class SocialSignalsLoaded(val socialSignals: List<SocialSignalEntity>) : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
    }

    // BOOTSTRAPPER

    object Bootstrapper : () -> Observable<Wish> {

        override fun invoke(): Observable<Wish> =
            Observable.just<Wish>(LoadSocialSignals)

    }

    // ACTOR

    class Actor(
        private val getSocialSignalsUseCase: GetSocialSignalsUseCase
    ) : (State, Wish) -> Observable<out Effect> {

        /**
         * The load wish is handled by one when branch. observeOn moves every effect from this
         * stream, the error ones included, onto the Android main thread before the reducer
         * receives it.
         */
        override fun invoke(
            state: State,
            wish: Wish
        ): Observable<Effect> = when (wish) {
            is Wish.LoadSocialSignals -> loadSocialSignals(state)
                .onError(Effect.ClearErrors) { error -> Effect.ErrorOccurred(error) }
                .observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * The request always asks for page 1 with ACTIVITY_ITEM_COUNT items, so at most the first
         * ten signals are ever requested. startWith ensures LoadingStarted reaches the reducer
         * before any result.
         */
        private fun loadSocialSignals(
            state: State
        ): Observable<Effect> = getSocialSignalsUseCase(
            contactId = state.contactId,
            filterType = state.filterType,
            page = 1,
            itemCount = ACTIVITY_ITEM_COUNT
        )
            .toObservable()
            .map<Effect> { SocialSignalsLoaded(it) }
            .startWith(LoadingStarted)
    }

    // REDUCER

    object Reducer : (State, Effect) -> State {

        override fun invoke(
            state: State,
            effect: Effect
        ): State = when(effect) {
            Effect.NoEffect -> state
            // Only the loading flag changes here; the previous list and any earlier error stay in
            // state until a later effect replaces them.
            Effect.LoadingStarted -> state.copy(isLoading = true)
            is Effect.SocialSignalsLoaded -> state.copy(
                isLoading = false,
                socialSignals = effect.socialSignals
            )
            is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
            // Only the error is cleared; isLoading and the list are left as they are.
            Effect.ClearErrors -> state.copy(error = null)
        }
    }

    // NEWS

    class News

    private companion object {
        /**
         * This is the page size passed to the use case as itemCount.
         */
        const val ACTIVITY_ITEM_COUNT = 10
    }

}
