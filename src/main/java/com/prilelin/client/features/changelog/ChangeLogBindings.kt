/*
 * Connects the change log feature to its view and to navigation through MVICore binder
 * connections. The news binding is made in init, so BackClicked news reaches the coordinator as a
 * navigation event without needing a view. Setup later binds feature state into view models and
 * binds view events into feature wishes.
 */
package com.prilelin.client.features.changelog

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator

internal class ChangeLogBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: ChangeLogFeature,
    coordinator: Coordinator
) : AndroidBindings<ChangeLogView>(lifecycleOwner) {

    init {
        binder.bind(feature.news to coordinator using { news ->
            when (news) {
                ChangeLogFeature.News.BackClicked -> ChangeLogNavigationEvent.BackClicked
            }
        })
    }

    override fun setup(view: ChangeLogView) {
        binder.bind(feature to view using { state: ChangeLogFeature.State ->
            val changeLogNews = state.changeLogs.map { ChangeLogView.ChangeLogItem(it, state.users) }
            // Each log gets the full user list, and LoadMoreItem is appended only when a next page
            // exists: three logs plus a next page give four items.
            val newsItems = changeLogNews +
                if (state.changeLogsNextPage != null) listOf(ChangeLogView.LoadMoreItem) else emptyList()

            ChangeLogView.ViewModel(
                items = newsItems,
                isLoading = state.isLoading,
                isLoadingMore = state.isLoadingMore,
                error = state.error
            )
        })

        // Back closes the screen, and reaching LoadMoreItem asks for the next page.
        binder.bind(view to feature using { event: ChangeLogView.UiEvent ->
            when (event) {
                ChangeLogView.UiEvent.BackClicked -> ChangeLogFeature.Wish.CloseScreen
                ChangeLogView.UiEvent.MoreChangeLogsRequested -> ChangeLogFeature.Wish.LoadMoreChangeLogs
            }
        })
    }
}
