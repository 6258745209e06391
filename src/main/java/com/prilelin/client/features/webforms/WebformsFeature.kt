/*
 * Runs an MVICore feature that loads webforms and turns user wishes into navigation news. The
 * bootstrapper sends LoadWebforms at start. The actor turns each wish into effects and delivers
 * them on the Android main thread. The reducer folds those effects into State. The news publisher
 * reads the wish, effect and state together to emit BackClicked or WebformClicked. A webformId in
 * the starting state lets that form open as soon as the list loads, after which the reducer clears
 * it.
 */
package com.prilelin.client.features.webforms

import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.WebformEntity
import com.prilelin.client.domain.usecases.GetWebformsUseCase
import com.prilelin.client.features.webforms.WebformsFeature.Effect.*
import com.prilelin.client.features.webforms.WebformsFeature.News.*
import com.prilelin.client.features.webforms.WebformsFeature.Wish.*
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class WebformsFeature(
    initialState: State,
    getWebformsUseCase: GetWebformsUseCase
) : ActorReducerFeature<WebformsFeature.Wish, WebformsFeature.Effect, WebformsFeature.State, WebformsFeature.News>(
    initialState,
    bootstrapper = Bootstrapper,
    actor = Actor(getWebformsUseCase),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {

    /**
     * assignedForCurrentUser is passed to every load. webformId names a form to open once the list
     * arrives. responseId goes out with every WebformClicked, and no effect in the reducer changes
     * it.
     */
    data class State(
        val assignedForCurrentUser: Boolean,
        val webforms: List<WebformEntity> = emptyList(),
        val webformId: String? = null,
        val responseId: String? = null,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    sealed class News {
        data object BackClicked : News()
        data class WebformClicked(val webform: WebformEntity, val responseId: String?) : News()
    }

    sealed class Wish {
        data object LoadWebforms : Wish()
        data class ShowWebform(val webform: WebformEntity) : Wish()
        data object NavigateBack : Wish()
    }

    sealed class Effect {
        data object NoEffect : Effect()
        data object LoadingStarted : Effect()
        data class WebformsLoaded(val webforms: List<WebformEntity>) : Effect()
        data class WebformShown(val webform: WebformEntity, val webforms: List<WebformEntity>) : Effect()
        data class ErrorOccurred(val error: Throwable) : Effect()
        data object ClearErrors : Effect()
    }

    /**
     * Only LoadWebforms does any work. ShowWebform and NavigateBack yield NoEffect, so the state
     * stays as it is and their news comes from the wish alone.
     */
    class Actor(private val getWebformsUseCase: GetWebformsUseCase) : (State, Wish) -> Observable<out Effect> {

        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                is Wish.LoadWebforms -> loadWebforms(state)
                is Wish.ShowWebform -> noEffect()
                is Wish.NavigateBack -> noEffect()
            }
                .onError(ClearErrors) { ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())

        private fun loadWebforms(state: State): Observable<Effect> =
            getWebformsUseCase(state.assignedForCurrentUser)
                .toObservable()
                .map {
                    // Keeps only forms that have a published version and are not archived. For
                    // example, of three forms where one has no publicVersion and one has
                    // archivedAt set, one form remains.
                    val webforms = it.filter { w -> w.publicVersion != null && w.archivedAt == null }
                    // A webform requested up front is shown directly once loaded
                    val webform = webforms.firstOrNull { w -> w.formId == state.webformId }
                    if (webform != null) {
                        WebformShown(webform, webforms) as Effect
                    } else {
                        WebformsLoaded(webforms)
                    }
                }
                .startWith(LoadingStarted)

        private fun noEffect(): Observable<Effect> =
            Observable.just(NoEffect)

    }

    object NewsPublisher : (Wish, Effect, State) -> News? {

        /**
         * The effect is checked before the wish, so a LoadWebforms that found the requested form
         * still publishes WebformClicked. Any other pair of wish and effect, such as LoadWebforms
         * with WebformsLoaded, publishes nothing.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when {
                effect is WebformShown -> WebformClicked(effect.webform, state.responseId)
                wish is NavigateBack -> BackClicked
                wish is ShowWebform -> WebformClicked(wish.webform, state.responseId)
                else -> null
            }

    }

    /**
     * Sends a single LoadWebforms when the feature starts, so loading begins without any wish from
     * the view.
     */
    object Bootstrapper : () -> Observable<out Wish> {

        override fun invoke(): Observable<out Wish> =
            Observable.just(LoadWebforms)

    }

    /**
     * Every effect that ends a load (WebformsLoaded, WebformShown and ErrorOccurred) sets
     * isLoading to false. WebformShown also clears webformId, the id the actor matched against.
     * The error stays in state until a ClearErrors effect resets it.
     */
    object Reducer : (State, Effect) -> State {

        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                is NoEffect -> state
                is LoadingStarted -> state.copy(isLoading = true)
                is WebformsLoaded -> state.copy(
                    isLoading = false,
                    webforms = effect.webforms
                )
                is WebformShown -> state.copy(
                    isLoading = false,
                    webforms = effect.webforms,
                    webformId = null
                )
                is ErrorOccurred -> state.copy(
                    isLoading = false,
                    error = effect.error
                )
                is ClearErrors -> state.copy(error = null)
            }
    }
}
