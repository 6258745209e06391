/*
 * Runs the share-via-promotion screen as an MVICore actor-reducer feature. Each wish goes to
 * Actor, which turns it into one effect; Reducer folds that effect into State, and NewsPublisher
 * decides whether it becomes news for outside listeners. Only the video effects change state, by
 * toggling promotionVideoVisible; texts, images and videoLink stay as given in the initial state.
 * Closing is reported only as news, and stop-reminding first calls the visibility use case with
 * false.
 */
package com.prilelin.client.features.shareviapromotion

import android.graphics.drawable.Drawable
import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.domain.usecases.UpdateShareViaPromotionVisibilityUseCase
import io.reactivex.Observable

class ShareViaPromotionFeature(
    initialState: State,
    updateShareViaPromotionVisibilityUseCase: UpdateShareViaPromotionVisibilityUseCase
) : ActorReducerFeature<
        ShareViaPromotionFeature.Wish,
        ShareViaPromotionFeature.Effect,
        ShareViaPromotionFeature.State,
        ShareViaPromotionFeature.News
        >(
    initialState = initialState,
    actor = Actor(updateShareViaPromotionVisibilityUseCase),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {
    data class State(
        val texts: List<String>,
        val images: List<Drawable>,
        val videoLink: String,
        val promotionVideoVisible: Boolean = false
    )

    sealed class Wish {
        object CloseScreen : Wish()
        object StopReminding : Wish()
        object ShowVideo : Wish()
        object HideVideo : Wish()
    }

    sealed class Effect {
        object ScreenClosed : Effect()
        object ScreenClosedWithStopReminding : Effect()
        object VideoShown : Effect()
        object VideoHidden : Effect()
    }

    sealed class News {
        object ScreenClosed : News()
        object ScreenClosedWithStopReminding : News()
    }

    class Actor(
        private val updateShareViaPromotionVisibilityUseCase: UpdateShareViaPromotionVisibilityUseCase
    ) : Function2<State, Wish, Observable<Effect>> {
        override fun invoke(state: State, wish: Wish): Observable<Effect> = when (wish) {
            Wish.CloseScreen -> noEffect()
            Wish.StopReminding -> stopReminding()
            Wish.ShowVideo -> showVideo()
            Wish.HideVideo -> hideVideo()
        }

        /**
         * Emits ScreenClosedWithStopReminding only after the use case call completes, so the close
         * waits for the update; if the call errors, andThen passes the error on and no effect is
         * emitted.
         */
        private fun stopReminding(): Observable<Effect> =
            updateShareViaPromotionVisibilityUseCase(false)
                .andThen(
                    Observable.just<Effect>(
                        Effect.ScreenClosedWithStopReminding
                    )
                )

        private fun showVideo(): Observable<Effect> =
            Observable.just(Effect.VideoShown)

        private fun hideVideo(): Observable<Effect> =
            Observable.just(Effect.VideoHidden)

        /**
         * CloseScreen still yields an effect, ScreenClosed, which leaves state untouched but lets
         * NewsPublisher run for it.
         */
        private fun noEffect(): Observable<Effect> = Observable.just(Effect.ScreenClosed)
    }

    object Reducer : Function2<State, Effect, State> {
        override fun invoke(state: State, effect: Effect): State = when (effect) {
            // Closing needs no state change; the close is signalled through NewsPublisher instead.
            Effect.ScreenClosed ->
                state
            Effect.ScreenClosedWithStopReminding ->
                state
            Effect.VideoShown -> state.copy(promotionVideoVisible = true)
            Effect.VideoHidden -> state.copy(promotionVideoVisible = false)
        }
    }

    object NewsPublisher : Function3<Wish, Effect, State, News?> {
        /**
         * Checks run in order: the CloseScreen wish matches first, then the two close effects;
         * ShowVideo and HideVideo fall to else and publish no news.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): News? = when {
            wish == Wish.CloseScreen ->
                News.ScreenClosed
            effect == Effect.ScreenClosed ->
                News.ScreenClosed
            effect == Effect.ScreenClosedWithStopReminding ->
                News.ScreenClosedWithStopReminding
            else -> null
        }
    }
}
