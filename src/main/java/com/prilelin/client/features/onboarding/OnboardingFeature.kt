/*
 * Drives the onboarding pager as an MVICore feature with no bootstrapper, and wishes are passed to
 * the actor unchanged as actions. The actor turns a page wish into a NextPageShown effect carrying
 * the target position. Skipping, or advancing past the last position, first runs the configuration
 * use case and then emits ScreenSkipped. The reducer stores the new position, and the news
 * publisher turns ScreenSkipped into ScreenClosed, which the bindings forward to the coordinator.
 */
package com.prilelin.client.features.onboarding

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.domain.usecases.ChangeOnboardingConfigurationUseCase
import com.prilelin.client.features.onboarding.OnboardingFeature.Effect
import com.prilelin.client.features.onboarding.OnboardingFeature.News
import com.prilelin.client.features.onboarding.OnboardingFeature.State
import com.prilelin.client.features.onboarding.OnboardingFeature.Wish
import io.reactivex.Observable

class OnboardingFeature(
    initialState: State,
    changeOnboardingConfigurationUseCase: ChangeOnboardingConfigurationUseCase
) : BaseFeature<Wish, Wish, Effect, State, News>(
    initialState = initialState,
    actor = Actor(changeOnboardingConfigurationUseCase),
    bootstrapper = null,
    newsPublisher = NewsPublisher,
    reducer = Reducer,
    wishToAction = { it }
) {

    sealed class Wish {
        object SkipScreen : Wish()
        object ShowNexPage : Wish()
        class ShowPage(val position: Int) : Wish()
    }

    sealed class Effect {
        class PagesShown(val pages: List<OnboardingPage>) : Effect()
        class NextPageShown(val pagePos: Int) : Effect()
        object ScreenSkipped : Effect()
    }

    data class State(
        val pages: List<OnboardingPage>,
        val nextPagePosition: Int = 0
    ) {
        /**
         * Equals pages.size, the last view position once the intro item is counted. For example, 3
         * pages give 3. With no pages it is 0, so the start state is both first and last page.
         */
        val lastPagePosition: Int get() = pages.lastIndex + 1

        /**
         * Uses >= so that any position at or beyond the end also counts as the last page.
         */
        val isLastPage: Boolean get() = nextPagePosition >= lastPagePosition

        val isFirstPage: Boolean get() = nextPagePosition == 0
    }

    sealed class News {
        object ScreenClosed : News()
    }

    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? {
            // ScreenSkipped is an object, so this equality check matches that single instance, and
            // every other effect yields no news.
            return if (effect == Effect.ScreenSkipped) News.ScreenClosed else null
        }
    }

    class Actor(
        private val changeOnboardingConfigurationUseCase: ChangeOnboardingConfigurationUseCase
    ) : (State, Wish) -> Observable<out Effect> {

        override fun invoke(state: State, wish: Wish): Observable<out Effect> {
            return when (wish) {
                is Wish.ShowPage -> showPage(wish.position)
                // The current position and bound are read from the state at the moment the wish
                // arrives.
                Wish.ShowNexPage -> showNexPage(state.nextPagePosition, state.lastPagePosition)
                Wish.SkipScreen -> skipScreen()
            }
        }

        private fun showPage(position: Int): Observable<Effect> {
            // The position is not range-checked here; the reducer stores whatever the view
            // reported.
            return Observable.just(Effect.NextPageShown(position))
        }

        private fun showNexPage(currentPagePos: Int, lastPagePosition: Int): Observable<out Effect> {
            // With 3 pages, position 2 emits NextPageShown(3). At position 3 the screen is
            // skipped, so a next click on the last page finishes onboarding.
            return if (currentPagePos < lastPagePosition) {
                Observable.just(Effect.NextPageShown(currentPagePos + 1))
            } else {
                skipScreen()
            }
        }

        private fun skipScreen(): Observable<out Effect> {
            // ScreenSkipped is emitted only after the use case's stream completes; if that stream
            // fails, neither the effect nor the ScreenClosed news is produced.
            return changeOnboardingConfigurationUseCase.invoke(true)
                .andThen(Observable.just(Effect.ScreenSkipped))
        }
    }

    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State {
            return when (effect) {
                is Effect.PagesShown -> state.copy(pages = effect.pages)
                is Effect.NextPageShown -> state.copy(nextPagePosition = effect.pagePos)
                // The state stays the same, and the skip's only outcome is the news.
                Effect.ScreenSkipped -> state
            }
        }
    }
}
