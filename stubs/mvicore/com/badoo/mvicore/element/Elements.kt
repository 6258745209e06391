// Stands in for the element types of MVICore (com.badoo.mvicore.element), written from the app's
// callers: the features implement each part as a plain function type (an object or class with
// invoke), so each part here is a typealias of that function type.
package com.badoo.mvicore.element

import io.reactivex.Observable

/** Actions the feature sends itself when it is created. */
typealias Bootstrapper<Action> = () -> Observable<out Action>

/** Turns a wish from outside into the action the actor handles. */
typealias WishToAction<Wish, Action> = (Wish) -> Action

/** Does the work of one action with the state it arrives at; emits effects. */
typealias Actor<State, Action, Effect> = (State, Action) -> Observable<out Effect>

/** Gives the state that follows one effect. */
typealias Reducer<State, Effect> = (State, Effect) -> State

/** Runs after the reducer with the new state; may give a further action to handle. */
typealias PostProcessor<Action, Effect, State> = (Action, Effect, State) -> Action?

/** Runs after the reducer with the new state; may give a news item for the feature's news. */
typealias NewsPublisher<Action, Effect, State, News> = (Action, Effect, State) -> News?
