/*
 * Connects WebformsFeature to a SharedFeature event channel, a Coordinator and a WebformsView. At
 * construction it listens for shared events under inEventId to trigger reloads, and turns the
 * feature's news into navigation events for the coordinator. setup then binds feature state to the
 * view as a view model and view events back to the feature as wishes. All bindings go through the
 * AndroidBindings binder, tied to lifecycleOwner.
 */
package com.prilelin.client.features.webforms

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.UpdateWebformSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener

class WebformsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: WebformsFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    coordinator: Coordinator
) : AndroidBindings<WebformsView>(lifecycleOwner) {

    init {
        // The listener is scoped to lifecycleOwner and this screen's inEventId; an
        // UpdateWebformSharedEvent reloads the list through LoadWebforms.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            when (event) {
                is UpdateWebformSharedEvent -> feature.accept(WebformsFeature.Wish.LoadWebforms)
            }
        }

        // Bound in init, apart from any view given to setup; WebformClicked carries inEventId
        // along with the webform and response id.
        binder.bind(
            feature.news to coordinator using { news ->
                when (news) {
                    is WebformsFeature.News.BackClicked -> WebformsNavigationEvent.BackClicked
                    is WebformsFeature.News.WebformClicked -> WebformsNavigationEvent.WebformClicked(
                        news.webform,
                        news.responseId,
                        inEventId
                    )
                }
            }
        )
    }

    override fun setup(view: WebformsView) {
        // Each state emission rebuilds the whole view model; isLoading and error pass through
        // unchanged.
        binder.bind(
            feature to view using { state ->
                WebformsView.ViewModel(
                    items = state.webforms.map { webform ->
                        // Assigned-to-me mode counts filtered responses, otherwise new ones
                        val unprocessedResponses = if (state.assignedForCurrentUser) {
                            webform.statistics.filteredResponsesCount
                        } else {
                            webform.statistics.newResponsesCount
                        }
                        WebformsView.WebformItem(
                            form = webform,
                            newCount = unprocessedResponses
                        )
                    },
                    isLoading = state.isLoading,
                    error = state.error
                )
            }
        )
        // Back maps to NavigateBack, and a row click maps to ShowWebform for that row's webform.
        binder.bind(
            view to feature using { uiEvent ->
                when (uiEvent) {
                    WebformsView.UiEvent.BackClicked -> WebformsFeature.Wish.NavigateBack
                    is WebformsView.UiEvent.WebformClicked ->
                        WebformsFeature.Wish.ShowWebform(uiEvent.webform)
                }
            }
        )
    }
}
