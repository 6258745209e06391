/*
 * Wires the agenda feature to the rest of the app and to its view. At construction, shared events
 * for inEventId become feature wishes, and feature news is routed three ways: to the coordinator
 * as navigation, to the shared feature as broadcast events, and to the analytics sender. Once a
 * view is attached through setup, feature state is mapped to the view model and the view's UI
 * events to wishes. A mapper that returns null sends nothing to that consumer for that news.
 */
package com.prilelin.client.features.agenda

import androidx.lifecycle.LifecycleOwner

import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.DeleteActivitySharedEvent
import com.prilelin.client.common.sharedfeature.events.RefreshDataSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateActivitiesSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateActivitySharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateAgendaFilterShareEvent
import com.prilelin.client.common.sharedfeature.events.UpdateCallSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateEventSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateTaskSharedEvent

internal class AgendaBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: AgendaFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    coordinator: Coordinator,
    analyticsSender: AnalyticsSender
) : AndroidBindings<AgendaView>(lifecycleOwner) {

    init {
        // A filter update passes its filter into the feature, while any task, event, call or
        // activity update or deletion only asks the feature to reload activities; other event
        // types match no branch and are ignored.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            when (event) {
                is UpdateAgendaFilterShareEvent ->
                    feature.accept(AgendaFeature.Wish.UpdateFilter(event.filter))
                is UpdateTaskSharedEvent, is UpdateEventSharedEvent,
                is UpdateCallSharedEvent, is UpdateActivitySharedEvent,
                is DeleteActivitySharedEvent ->
                    feature.accept(AgendaFeature.Wish.UpdateActivities)
            }
        }

        // Each navigation event carries inEventId next to the news data; for example
        // AddCustomActivityClicked passes the date, the activity type id and inEventId.
        binder.bind(feature.news to coordinator using { news ->
            return@using when (news) {
                AgendaFeature.News.BackClicked -> AgendaNavigationEvent.BackClicked
                AgendaFeature.News.ShowFilterClicked ->
                    AgendaNavigationEvent.ShowFilterClicked(inEventId)
                is AgendaFeature.News.AddTaskClicked ->
                    AgendaNavigationEvent.AddTaskClicked(news.date, inEventId)
                is AgendaFeature.News.AddEventClicked ->
                    AgendaNavigationEvent.AddEventClicked(news.date, inEventId)
                is AgendaFeature.News.AddCallClicked ->
                    AgendaNavigationEvent.AddCallClicked(news.date, inEventId)
                is AgendaFeature.News.AddCustomActivityClicked ->
                    AgendaNavigationEvent.AddCustomActivityClicked(
                        news.date,
                        news.typeId,
                        inEventId
                    )
                else -> null
            }
        })

        // News that changed shared data is rebroadcast with the inEventId stored in the news
        // itself, not the one passed to this constructor.
        binder.bind(feature.news to sharedFeature using { news ->
            return@using when (news) {
                is AgendaFeature.News.FilterUpdated ->
                    UpdateAgendaFilterShareEvent(news.inEventId, news.filter)
                is AgendaFeature.News.ActivitiesUpdated ->
                    UpdateActivitiesSharedEvent(news.inEventId)
                is AgendaFeature.News.RefreshDataRequested ->
                    RefreshDataSharedEvent(news.inEventId)
                else -> null
            }
        })

        // Only TodayShown is reported, as the TodayOpened analytics event.
        binder.bind(feature.news to analyticsSender using { news ->
            return@using when (news) {
                AgendaFeature.News.TodayShown -> AnalyticsEvent.TodayOpened
                else -> null
            }
        })
    }

    /**
     * Bindings to the view are made here, once a view is supplied, rather than in the init block.
     */
    override fun setup(view: AgendaView) {
        // Passes six state fields by position, so the order must match the ViewModel constructor.
        binder.bind(feature to view using { state: AgendaFeature.State ->
            AgendaView.ViewModel(
                state.widgets,
                state.addNewActivityMenuVisible,
                state.activityTypes,
                state.todayCount,
                state.isLoading,
                state.error
            )
        })

        // The when has no else branch yet yields a Wish, so the compiler forces every UiEvent case
        // to be mapped here.
        binder.bind(view to feature using { uiEvent ->
            return@using when (uiEvent) {
                AgendaView.UiEvent.BackClicked -> AgendaFeature.Wish.NavigateBack
                AgendaView.UiEvent.RefreshClicked -> AgendaFeature.Wish.RefreshData
                AgendaView.UiEvent.FilterClicked -> AgendaFeature.Wish.ShowFilter
                is AgendaView.UiEvent.AddNewActivityClicked ->
                    AgendaFeature.Wish.ShowAddNewActivityMenu(uiEvent.date)
                AgendaView.UiEvent.AddNewActivityCanceled ->
                    AgendaFeature.Wish.HideAddNewActivityMenu
                // These wishes carry no date, so the date in the resulting add news comes from the
                // feature, not from this event.
                AgendaView.UiEvent.AddTaskClicked -> AgendaFeature.Wish.AddTask
                AgendaView.UiEvent.AddEventClicked -> AgendaFeature.Wish.AddEvent
                AgendaView.UiEvent.AddCallClicked -> AgendaFeature.Wish.AddCall
                is AgendaView.UiEvent.AddCustomActivityClicked ->
                    AgendaFeature.Wish.AddCustomActivity(uiEvent.typeId)
                is AgendaView.UiEvent.PageChanged -> AgendaFeature.Wish.ChangePage(uiEvent.currentItem)
            }
        })
    }
}
