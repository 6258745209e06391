// Stands in for MVICore's BaseFeature (com.badoo.mvicore.feature), written from the app's callers:
// the features pass initialState, bootstrapper, wishToAction, actor, reducer, postProcessor and
// newsPublisher, by name or in this order.
package com.badoo.mvicore.feature

import com.badoo.mvicore.element.Actor
import com.badoo.mvicore.element.Bootstrapper
import com.badoo.mvicore.element.NewsPublisher
import com.badoo.mvicore.element.PostProcessor
import com.badoo.mvicore.element.Reducer
import com.badoo.mvicore.element.WishToAction
import io.reactivex.ObservableSource
import io.reactivex.Observer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

/**
 * A wish becomes an action; the actor handles the action with the state of that moment and emits
 * effects. Each effect goes through the reducer to the next state, which is emitted to the state
 * subscribers; then the post-processor may give a further action, and the news publisher a news
 * item, both from the action, the effect and the new state. The bootstrapper's actions are handled
 * as soon as the feature is created.
 *
 * Effects are handled one at a time, on the thread they arrive on. An action given while an effect
 * is being handled on the same thread (a post-processor's action) is handled right after it.
 */
open class BaseFeature<Wish : Any, Action : Any, Effect : Any, State : Any, News : Any>(
    initialState: State,
    bootstrapper: Bootstrapper<Action>? = null,
    private val wishToAction: WishToAction<Wish, Action>,
    private val actor: Actor<State, Action, Effect>,
    private val reducer: Reducer<State, Effect>,
    private val postProcessor: PostProcessor<Action, Effect, State>? = null,
    private val newsPublisher: NewsPublisher<Action, Effect, State, News>? = null
) : Feature<Wish, State, News> {

    private val actions = PublishSubject.create<Action>().toSerialized()
    private val states = BehaviorSubject.createDefault(initialState)
    private val newsSubject = PublishSubject.create<News>()
    private val disposables = CompositeDisposable()

    override val state: State
        get() = states.value!!

    override val news: ObservableSource<News> = newsSubject

    init {
        disposables.add(
            actions
                .flatMap { action ->
                    actor(state, action).map<Pair<Action, Effect>> { effect -> action to effect }
                }
                .subscribe { (action, effect) -> handleEffect(action, effect) }
        )
        if (bootstrapper != null) {
            disposables.add(bootstrapper().subscribe { action -> actions.onNext(action) })
        }
    }

    private fun handleEffect(action: Action, effect: Effect) {
        val newState = reducer(state, effect)
        states.onNext(newState)
        postProcessor?.invoke(action, effect, newState)?.let { actions.onNext(it) }
        newsPublisher?.invoke(action, effect, newState)?.let { newsSubject.onNext(it) }
    }

    override fun accept(wish: Wish) {
        actions.onNext(wishToAction(wish))
    }

    override fun subscribe(observer: Observer<in State>) {
        states.subscribe(observer)
    }

    override fun dispose() {
        disposables.dispose()
    }

    override fun isDisposed(): Boolean = disposables.isDisposed
}
