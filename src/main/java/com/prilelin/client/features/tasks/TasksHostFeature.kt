/*
 * Holds the tasks host screen state and turns each wish into one piece of news. The reducer
 * returns state unchanged for every wish, so the default page stays as first given. The news
 * publisher copies the inEventId of each wish's current tab item into the matching news. For
 * NavigateBack it emits back-click news with no id.
 */
package com.prilelin.client.features.tasks

import com.badoo.mvicore.feature.ReducerFeature

class TasksHostFeature(initialState: State) : ReducerFeature<TasksHostFeature.Wish, TasksHostFeature.State, TasksHostFeature.News>(initialState, Reducer, newsPublisher = NewsPublisher) {

    /**
     * Every branch returns the incoming state, so wishes cause no state change.
     */
    object Reducer : Function2<State, Wish, State> {
        override fun invoke(state: State, wish: Wish) = when (wish) {
            Wish.NavigateBack -> state
            is Wish.AddNewTask -> state
            is Wish.ShowFilter -> state
            is Wish.ChangePage -> state
        }
    }

    object NewsPublisher : ReducerFeature.SimpleNewsPublisher<Wish, State, News>() {
        /**
         * Each wish maps one to one onto news, copying inEventId from the wish's current tab item.
         */
        override fun invoke(wish: Wish, state: State) = when (wish) {
            Wish.NavigateBack -> News.BackClicked
            is Wish.AddNewTask -> News.AddNewTaskClicked(inEventId = wish.currentItem.inEventId)
            is Wish.ShowFilter -> News.ShowFilterClicked(inEventId = wish.currentItem.inEventId)
            is Wish.ChangePage -> News.PageChanged(inEventId = wish.currentItem.inEventId)
        }
    }

    sealed class Wish {
        data object NavigateBack : Wish()
        class AddNewTask(val currentItem: TasksTabItem) : Wish()
        class ShowFilter(val currentItem: TasksTabItem) : Wish()
        class ChangePage(val currentItem: TasksTabItem) : Wish()
    }

    data class State(val defaultPage: TaskType = TaskType.Upcoming)

    sealed class News {
        data object BackClicked : News()
        class AddNewTaskClicked(val inEventId: String) : News()
        class ShowFilterClicked(val inEventId: String) : News()
        class PageChanged(val inEventId: String) : News()
    }
}
