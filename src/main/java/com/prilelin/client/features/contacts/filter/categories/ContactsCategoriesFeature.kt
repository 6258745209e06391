/*
 * A reducer-only feature with no actor or bootstrapper. Each ChooseCategory wish goes straight to
 * Reducer, which stores the selection, and to NewsPublisher, which echoes it as CategoryChosen for
 * the bindings to forward.
 */
package com.prilelin.client.features.contacts.filter.categories

import com.badoo.mvicore.feature.ReducerFeature
import com.prilelin.client.domain.entities.ContactsFilterCategory
import com.prilelin.client.features.contacts.filter.categories.ContactsCategoriesFeature.News
import com.prilelin.client.features.contacts.filter.categories.ContactsCategoriesFeature.State
import com.prilelin.client.features.contacts.filter.categories.ContactsCategoriesFeature.Wish

/**
 * The categories are the fixed ContactsFilterCategory values; choosing one becomes news.
 */
class ContactsCategoriesFeature(
    state: State
) : ReducerFeature<Wish, State, News>(
    initialState = state,
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {

    /**
     * category starts from the State given to the constructor, where null means none. categories
     * defaults to every enum value in declaration order.
     */
    data class State(
        val category: ContactsFilterCategory? = null,
        val categories: List<ContactsFilterCategory> = ContactsFilterCategory.values().toList()
    )

    sealed class Wish {
        class ChooseCategory(val category: ContactsFilterCategory) : Wish()
    }

    sealed class News {
        class CategoryChosen(val category: ContactsFilterCategory) : News()
    }

    object Reducer : (State, Wish) -> State {
        override fun invoke(state: State, wish: Wish): State =
            when (wish) {
                is Wish.ChooseCategory -> state.copy(category = wish.category)
            }
    }

    object NewsPublisher : ReducerFeature.SimpleNewsPublisher<Wish, State, News>() {
        /**
         * Called for every wish regardless of state, so picking the category that is already
         * selected still publishes news.
         */
        override fun invoke(wish: Wish, state: State): News? =
            when (wish) {
                is Wish.ChooseCategory -> News.CategoryChosen(wish.category)
            }
    }
}
