/*
 * Drives a webform response screen as an MVICore feature in which wishes go to the Actor, the
 * Reducer applies each resulting effect to State, and the PostProcessor can feed a follow-up wish
 * back in. On start, the Bootstrapper requests the contacts mapping. A successful mapping update
 * triggers the users load, so users are only fetched after the webform has been refreshed. The
 * back wish produces no state change and is only published as news.
 */
package com.prilelin.client.features.webformrespond

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.entities.WebformEntity
import com.prilelin.client.domain.entities.WebformResponseEntity
import com.prilelin.client.domain.usecases.GetAllUsersUseCase
import com.prilelin.client.domain.usecases.GetWebformContactsMappingUseCase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class WebformRespondHostFeature(
    initialState: State,
    getWebformContactsMappingUseCase: GetWebformContactsMappingUseCase,
    getUsersUseCase: GetAllUsersUseCase
) : BaseFeature<WebformRespondHostFeature.Wish, WebformRespondHostFeature.Wish, WebformRespondHostFeature.Effect, WebformRespondHostFeature.State, WebformRespondHostFeature.News>(
    initialState,
    Bootstrapper,
    { it },
    Actor(getWebformContactsMappingUseCase, getUsersUseCase),
    Reducer,
    postProcessor = PostProcessor,
    newsPublisher = NewsPublisher
) {
    // The webform is replaced once the mapping arrives, users start empty, and error holds the
    // last failure until ClearErrors resets it.
    data class State(
        val webform: WebformEntity,
        val responses: List<WebformResponseEntity>,
        val selectedRespond: WebformResponseEntity,
        val users: List<UserEntity> = emptyList(),
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    sealed class Wish {
        data object NavigateBack : Wish()
        data object LoadContactsMapping : Wish()
        data object LoadUsers : Wish()
    }

    sealed class News {
        data object BackClicked : News()
    }

    sealed class Effect {
        data object NoEffect : Effect()
        data object LoadingStarted : Effect()
        data class WebformUpdated(val webform: WebformEntity) : Effect()
        data class UsersLoaded(val users: List<UserEntity>) : Effect()
        data class ErrorOccurred(val error: Throwable) : Effect()
        data object ClearErrors : Effect()
    }

    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when (wish) {
                // Only NavigateBack yields news, and it does so whatever effect the Actor emitted
                // for it.
                Wish.NavigateBack -> News.BackClicked
                else -> null
            }
    }

    object Reducer : (State, Effect) -> State {
        // Loading stays on after the webform update; it ends once the users are loaded.
        override fun invoke(state: State, effect: Effect): State =
            when(effect) {
                Effect.NoEffect -> state
                // In a full run isLoading goes false, then true on LoadingStarted, stays true
                // through WebformUpdated and NoEffect, and returns to false on UsersLoaded or
                // ErrorOccurred.
                Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.WebformUpdated -> state.copy(webform = effect.webform)
                is Effect.UsersLoaded -> state.copy(isLoading = false, users = effect.users)
                is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
                Effect.ClearErrors -> state.copy(error = null)
            }
    }

    object Bootstrapper : () -> Observable<out Wish> {
        override fun invoke(): Observable<Wish> {
            // The mapping is requested once, when the feature is created, with the webform from
            // the initial state.
            return Observable.just(Wish.LoadContactsMapping)
        }
    }

    object PostProcessor : (Wish, Effect, State) -> Wish? {
        override fun invoke(wish: Wish, effect: Effect, state: State): Wish? {
            // If the mapping load fails, no WebformUpdated is emitted, so LoadUsers never runs for
            // that attempt.
            effect as? Effect.WebformUpdated ?: return null
            return Wish.LoadUsers
        }
    }

    class Actor(
        private val getWebformContactsMappingUseCase: GetWebformContactsMappingUseCase,
        private val getUsersUseCase: GetAllUsersUseCase
    ) : (State, Wish) -> Observable<out Effect> {

        /**
         * Every branch passes through the project's onError helper, given ClearErrors and a mapper
         * that wraps the throwable in ErrorOccurred, and then switches to the main thread, where
         * the reducer receives the effects.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> {
            return when (wish) {
                Wish.NavigateBack -> noEffect()
                Wish.LoadContactsMapping -> loadContactsMapping(state)
                Wish.LoadUsers -> loadUsers()
            }.onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * Of the webform's fields, only isCompletelyConfigured and matchRule are taken from the
         * mapping result, and every other field keeps its current value from state.
         */
        private fun loadContactsMapping(state: State): Observable<Effect> =
            getWebformContactsMappingUseCase(state.webform.formId)
                .toObservable()
                .map<Effect> {
                    Effect.WebformUpdated(
                        state.webform.copy(
                            isCompletelyConfigured = it.isCompletelyConfigured,
                            matchRule = it.matchRule
                        )
                    )
                }
                .startWith(Effect.LoadingStarted)

        /**
         * The leading NoEffect leaves state untouched, so isLoading stays true from the earlier
         * LoadingStarted until UsersLoaded arrives.
         */
        private fun loadUsers(): Observable<Effect> =
            getUsersUseCase(false)
                .map<Effect> { Effect.UsersLoaded(it) }
                .startWith(Effect.NoEffect)

        private fun noEffect(): Observable<Effect> =
            Observable.just(Effect.NoEffect)
    }
}
