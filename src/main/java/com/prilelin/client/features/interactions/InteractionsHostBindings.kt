/*
 * Connects an interactions host feature to its view, a shared feature and a navigation coordinator
 * through the MVICore binder. In the constructor, the feature's news is split into two streams.
 * Page updates and page changes become shared update events. Click news becomes navigation events.
 * When a view is set up, feature state is mapped to the view's model, and UI events are mapped
 * back to feature wishes. This closes the loop from a user action, through the feature, to
 * navigation or shared state.
 */
package com.prilelin.client.features.interactions

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.UpdateInteractionsSharedEvent

class InteractionsHostBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: InteractionsHostFeature,
    sharedFeature: SharedFeature,
    coordinator: Coordinator
) : AndroidBindings<InteractionsHostView>(lifecycleOwner) {

    /**
     * These bindings are created once per instance. They do not depend on a view, so they are tied
     * to the lifecycle owner given here rather than to setup.
     */
    init {
        // Only PageUpdated and PageChanged produce an UpdateInteractionsSharedEvent, carrying the
        // news's inEventId. Every other news maps to null.
        binder.bind(feature.news to sharedFeature using {
            when (it) {
                is InteractionsHostFeature.News.PageUpdated -> UpdateInteractionsSharedEvent(it.inEventId)
                is InteractionsHostFeature.News.PageChanged -> UpdateInteractionsSharedEvent(it.inEventId)
                else -> null
            }
        })
        binder.bind(feature.news to coordinator using {
            // This when has no else branch, so as an expression it must name every News case.
            // PageChanged and PageUpdated return null here because the first binding sends them to
            // the shared feature instead.
            when (it) {
                is InteractionsHostFeature.News.BackClicked -> InteractionsHostNavigationEvent.BackClicked
                is InteractionsHostFeature.News.AddTaskClicked ->
                    InteractionsHostNavigationEvent.AddTaskClicked(it.contact, it.deal, it.inEventId)
                is InteractionsHostFeature.News.AddEventClicked ->
                    InteractionsHostNavigationEvent.AddEventClicked(it.contact, it.deal, it.inEventId)
                is InteractionsHostFeature.News.AddCallClicked ->
                    InteractionsHostNavigationEvent.AddCallClicked(it.contact, it.deal, it.inEventId)
                is InteractionsHostFeature.News.AddDealClicked ->
                    InteractionsHostNavigationEvent.AddDealClicked(it.contact, it.deal, it.inEventId)
                is InteractionsHostFeature.News.AddNoteClicked ->
                    InteractionsHostNavigationEvent.AddNoteClicked(it.contact, it.deal, it.inEventId)
                is InteractionsHostFeature.News.AddCustomActivityClicked ->
                    InteractionsHostNavigationEvent.AddCustomActivityClicked(it.contact, it.deal, it.typeId, it.inEventId)
                is InteractionsHostFeature.News.PageChanged,
                is InteractionsHostFeature.News.PageUpdated -> null
            }
        })
    }

    override fun setup(view: InteractionsHostView) {
        binder.bind(feature to view using {
            // The second view-model flag is true exactly when the state has no deal. For example,
            // a state with deal = null gives true.
            InteractionsHostView.ViewModel(it.addNewActivityMenuVisible, it.deal == null, it.activityTypes)
        })
        binder.bind(view to feature using {
            // Each add wish receives the view's currentItem. AddCustomActivity also carries
            // typeId. This when likewise has no else, so a new UiEvent type needs its own branch
            // here.
            when (it) {
                is InteractionsHostView.UiEvent.BackClicked -> InteractionsHostFeature.Wish.CloseScreen
                is InteractionsHostView.UiEvent.AddNewActivityClicked -> InteractionsHostFeature.Wish.ShowAddNewActivityMenu
                is InteractionsHostView.UiEvent.AddNewActivityCanceled -> InteractionsHostFeature.Wish.HideAddNewActivityMenu
                is InteractionsHostView.UiEvent.AddTaskClicked -> InteractionsHostFeature.Wish.AddTask(it.currentItem)
                is InteractionsHostView.UiEvent.AddEventClicked -> InteractionsHostFeature.Wish.AddEvent(it.currentItem)
                is InteractionsHostView.UiEvent.AddCallClicked -> InteractionsHostFeature.Wish.AddCall(it.currentItem)
                is InteractionsHostView.UiEvent.AddDealClicked -> InteractionsHostFeature.Wish.AddDeal(it.currentItem)
                is InteractionsHostView.UiEvent.AddNoteClicked -> InteractionsHostFeature.Wish.AddNote(it.currentItem)
                is InteractionsHostView.UiEvent.AddCustomActivityClicked ->
                    InteractionsHostFeature.Wish.AddCustomActivity(it.currentItem, it.typeId)
                is InteractionsHostView.UiEvent.PageChanged -> InteractionsHostFeature.Wish.ChangePage(it.currentItem)
                is InteractionsHostView.UiEvent.PageUpdated -> InteractionsHostFeature.Wish.UpdatePage(it.currentItem)
            }
        })
    }
}
