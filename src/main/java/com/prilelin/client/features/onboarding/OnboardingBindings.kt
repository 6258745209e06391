/*
 * Connects OnboardingFeature to its view and to the coordinator through the MVICore binder.
 * Feature state is turned into a view model, and view UI events are turned into feature wishes.
 * The news-to-navigation binding is made at construction and does not depend on a view. The state
 * and UI-event bindings are made in setup, once the view exists.
 */
package com.prilelin.client.features.onboarding

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator

class OnboardingBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: OnboardingFeature,
    coordinator: Coordinator
) : AndroidBindings<OnboardingView>(lifecycleOwner) {

    init {
        binder.bind(using(feature.news to coordinator) { news: OnboardingFeature.News ->
            when (news) {
                OnboardingFeature.News.ScreenClosed -> OnboardingNavigationEvent.ScreenClosed
            }
        })
    }

    override fun setup(view: OnboardingView) {
        binder.bind(using(feature to view) { state: OnboardingFeature.State ->
            val pageItems = mutableListOf<OnboardingViewItem>()
            // The intro item is prepended, so view position 0 is the intro and feature page i sits
            // at view position i + 1. For example, 3 pages give a list of 4 items at positions 0
            // to 3, which matches State.lastPagePosition = 3.
            pageItems.add(OnboardingView.OnboardingPageIntroItem)
            pageItems.addAll(
                state.pages.map { OnboardingView.OnboardingPageItem(it) }
            )
            OnboardingView.ViewModel(
                pages = pageItems,
                nextPagePosition = state.nextPagePosition,
                isFirstPage = state.isFirstPage,
                isLastPage = state.isLastPage
            )
        })

        // Page-change positions are passed through unchanged, so the feature's nextPagePosition
        // uses the view's index space, including the intro item.
        binder.bind(using(view to feature) { uiEvent: OnboardingView.UiEvent ->
            when (uiEvent) {
                is OnboardingView.UiEvent.PageChanged -> OnboardingFeature.Wish.ShowPage(uiEvent.position)
                OnboardingView.UiEvent.NextPageClicked -> OnboardingFeature.Wish.ShowNexPage
                OnboardingView.UiEvent.SkipClicked -> OnboardingFeature.Wish.SkipScreen
            }
        })
    }
}
