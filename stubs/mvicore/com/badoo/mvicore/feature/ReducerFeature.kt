// Stands in for MVICore's ReducerFeature (com.badoo.mvicore.feature), written from the app's
// callers (ContactsFilterFeature, TasksHostFeature): each wish goes straight to the reducer, and a
// SimpleNewsPublisher may turn the wish and the new state into news.
package com.badoo.mvicore.feature

import com.badoo.mvicore.element.Bootstrapper
import com.badoo.mvicore.element.NewsPublisher
import com.badoo.mvicore.element.Reducer
import io.reactivex.Observable

open class ReducerFeature<Wish : Any, State : Any, News : Any>(
    initialState: State,
    reducer: Reducer<State, Wish>,
    bootstrapper: Bootstrapper<Wish>? = null,
    newsPublisher: SimpleNewsPublisher<Wish, State, News>? = null
) : BaseFeature<Wish, Wish, Wish, State, News>(
    initialState = initialState,
    bootstrapper = bootstrapper,
    wishToAction = { wish -> wish },
    actor = { _, wish -> Observable.just(wish) },
    reducer = reducer,
    newsPublisher = newsPublisher
) {

    /** A news publisher that sees only the wish and the state the reducer made from it. */
    abstract class SimpleNewsPublisher<Wish, State, News> : NewsPublisher<Wish, Wish, State, News> {

        abstract fun invoke(wish: Wish, state: State): News?

        override fun invoke(action: Wish, effect: Wish, state: State): News? = invoke(effect, state)
    }
}
