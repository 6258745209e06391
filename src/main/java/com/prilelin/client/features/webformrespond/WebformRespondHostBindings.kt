/*
 * Wires a respond-host feature to navigation and to its view through the binder, scoped to the
 * given lifecycle owner. The news-to-coordinator binding is made once at construction, while setup
 * adds the state-to-view-model and UI-event-to-wish bindings for each view it receives.
 */
package com.prilelin.client.features.webformrespond

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator

class WebformRespondHostBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: WebformRespondHostFeature,
    coordinator: Coordinator
) : AndroidBindings<WebformRespondHostView>(lifecycleOwner) {

    /**
     * Bound at construction, so navigation news reaches the coordinator even before any view is
     * set up.
     */
    init {
        binder.bind(feature.news to coordinator using { it: WebformRespondHostFeature.News ->
            when(it) {
                WebformRespondHostFeature.News.BackClicked -> WebformRespondHostNavigationEvent.BackClicked
            }
        })
    }

    override fun setup(view: WebformRespondHostView) {
        // Copies each state field into the view-model field of the same name.
        binder.bind(feature to view using { it: WebformRespondHostFeature.State ->
            WebformRespondHostView.ViewModel(
                webform = it.webform,
                responses = it.responses,
                selectedRespond = it.selectedRespond,
                users = it.users,
                isLoading = it.isLoading,
                error = it.error
            )
        })

        binder.bind(view to feature using { it: WebformRespondHostView.UiEvent ->
            when (it) {
                WebformRespondHostView.UiEvent.BackClicked -> WebformRespondHostFeature.Wish.NavigateBack
            }
        })
    }
}
