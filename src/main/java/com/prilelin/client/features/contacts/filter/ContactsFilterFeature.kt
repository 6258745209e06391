/*
 * Filter-selection feature built on MVICore's ReducerFeature: each Wish passes through Reducer,
 * which leaves the State as it is, and then through NewsPublisher, which turns it into a News
 * event. The state only holds the filter passed in at construction, so the outcome of a choice can
 * be seen only through the news stream.
 */
package com.prilelin.client.features.contacts.filter

import com.badoo.mvicore.feature.ReducerFeature
import com.badoo.mvicore.feature.ReducerFeature.SimpleNewsPublisher
import com.prilelin.client.domain.entities.ContactsFilterEntity
import com.prilelin.client.features.contacts.filter.ContactsFilterFeature.News
import com.prilelin.client.features.contacts.filter.ContactsFilterFeature.State
import com.prilelin.client.features.contacts.filter.ContactsFilterFeature.Wish

class ContactsFilterFeature(
    initialState: State
) : ReducerFeature<Wish, State, News>(
    initialState = initialState,
        reducer = Reducer,
        newsPublisher = NewsPublisher
    ) {
        sealed class Wish {
            object CloseScreen : Wish()

            class ChangeFilter(
                val filter: ContactsFilterEntity
            ) : Wish()
        }

        data class State(
            val filter: ContactsFilterEntity
        )

        sealed class News {
            object BackClicked : News()
            class FilterChanged(val filter: ContactsFilterEntity) : News()
        }

        /**
         * Both wishes return the same state, so the stored filter never changes after
         * construction.
         */
        object Reducer : (State, Wish) -> State {
            override fun invoke(state: State, wish: Wish): State = when (wish) {
                is Wish.ChangeFilter,
                Wish.CloseScreen -> state
            }
        }

        object NewsPublisher : SimpleNewsPublisher<Wish, State, News>() {
            /**
             * Every wish yields news: CloseScreen becomes BackClicked, and ChangeFilter passes its
             * filter on unchanged in FilterChanged.
             */
            override fun invoke(wish: Wish, state: State) = when (wish) {
                Wish.CloseScreen -> News.BackClicked
                is Wish.ChangeFilter -> News.FilterChanged(wish.filter)
            }
        }
    }
