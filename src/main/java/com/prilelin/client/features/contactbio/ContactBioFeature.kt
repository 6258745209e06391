/*
 * Holds the contact the bio screen shows and turns the back wish into back news. For each wish,
 * ReducerFeature runs Reducer and then NewsPublisher. Because Reducer returns the state it is
 * given, news is the only result a wish has.
 */
package com.prilelin.client.features.contactbio

import com.badoo.mvicore.feature.ReducerFeature
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.features.contactbio.ContactBioFeature.News
import com.prilelin.client.features.contactbio.ContactBioFeature.State
import com.prilelin.client.features.contactbio.ContactBioFeature.Wish

/**
 * The bio is read-only: the screen shows the contact it was opened with and only goes back.
 */
class ContactBioFeature(
    state: State
) : ReducerFeature<Wish, State, News>(
    initialState = state,
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {

    data class State(
        val contact: ContactEntity
    )

    sealed class Wish {
        object NavigateBack : Wish()
    }

    sealed class News {
        object BackClicked : News()
    }

    /**
     * Returns the state unchanged for every wish, so the rendered contact stays the one passed to
     * the constructor.
     */
    object Reducer : (State, Wish) -> State {
        override fun invoke(state: State, wish: Wish): State = state
    }

    object NewsPublisher : ReducerFeature.SimpleNewsPublisher<Wish, State, News>() {
        /**
         * Every wish yields news; because this when is an exhaustive expression over a sealed
         * class, each new Wish subclass needs its own branch here.
         */
        override fun invoke(wish: Wish, state: State): News? =
            when (wish) {
                Wish.NavigateBack -> News.BackClicked
            }
    }
}
