/*
 * Connects the more-features feature to its screen, the navigation coordinator and analytics
 * through MVICore binder connections. Connections that don't need the view are made in the
 * constructor: each news item is mapped to a navigation event and, separately, to an analytics
 * event. setup then adds the two view connections: feature state to view model, and view UI events
 * to wishes. Those view flows only exist once setup has been called with the view.
 */
package com.prilelin.client.features.morefeatures

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.features.morefeatures.MoreFeaturesFeature.News
import com.prilelin.client.features.morefeatures.MoreFeaturesFeature.Wish

/**
 * Only feature is kept as a property because setup needs it later; the other dependencies are used
 * only inside init.
 */
class MoreFeaturesBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: MoreFeaturesFeature,
    analyticsSender: AnalyticsSender,
    coordinator: Coordinator
) : AndroidBindings<MoreFeaturesView>(lifecycleOwner) {

    init {
        // Mapping to null sends nothing to the coordinator, so the business card scanner news
        // causes no navigation here.
        binder.bind(feature.news to coordinator using {
            when (it) {
                News.AgendaShown -> MoreFeaturesNavigationEvent.AgendaShown
                News.WorkflowLeadsShown -> MoreFeaturesNavigationEvent.WorkflowLeadsShown
                News.ContactsShown -> MoreFeaturesNavigationEvent.ContactsShown
                News.DealsShown -> MoreFeaturesNavigationEvent.DealsShown
                News.WebformsShown -> MoreFeaturesNavigationEvent.WebformsClicked
                News.TasksShown -> MoreFeaturesNavigationEvent.TasksClicked
                News.EmailTrackingShown -> MoreFeaturesNavigationEvent.EmailTrackingClicked
                News.BusinessCardScannerShown -> null
                is News.ScannedContactShown -> MoreFeaturesNavigationEvent.ScannedContactShown(it.scanDataId, it.fields)
                News.SettingsShown -> MoreFeaturesNavigationEvent.SettingsClicked
                News.UserLoggedOut -> MoreFeaturesNavigationEvent.UserLoggedOut
                News.EditMoreFeaturesShown -> MoreFeaturesNavigationEvent.EditMoreFeaturesClicked
            }
        })

        // Second consumer of the same news stream; every case not listed, such as scanned contact,
        // logout and edit, falls into else and yields null, so no analytics event is sent for it.
        binder.bind(feature.news to analyticsSender using {
            when (it) {
                News.AgendaShown -> AnalyticsEvent.ClickedTab("Agenda")
                News.WorkflowLeadsShown -> AnalyticsEvent.ClickedTab("Workflows")
                is News.ContactsShown -> AnalyticsEvent.ClickedTab("Contacts")
                News.DealsShown -> AnalyticsEvent.ClickedTab("Deals")
                News.WebformsShown -> AnalyticsEvent.ClickedTab("Webforms")
                News.TasksShown -> AnalyticsEvent.ClickedTab("Tasks")
                News.SettingsShown -> AnalyticsEvent.ClickedTab("Settings")
                is News.EmailTrackingShown -> AnalyticsEvent.ClickedTab("Email Tracking")
                News.BusinessCardScannerShown -> AnalyticsEvent.ClickedTab("Business Card Scanner")
                else -> null
            }
        })
    }

    override fun setup(view: MoreFeaturesView) {
        // Each state is turned into a new view model; a missing current user or email is shown as
        // an empty string rather than null.
        binder.bind(feature to view using {
            MoreFeaturesView.ViewModel(
                navigationItems = it.navigationItems,
                userEmail = it.currentUser?.email.orEmpty(),
                isLoading = it.isLoading,
                error = it.error)
        })

        // Each UI event maps to exactly one wish; the card scanner event also passes its registry
        // owner into the wish.
        binder.bind(view to feature using { uiEvent: MoreFeaturesView.UiEvent ->
            when (uiEvent) {
                MoreFeaturesView.UiEvent.AgendaClicked -> Wish.ShowAgenda
                MoreFeaturesView.UiEvent.WorkflowsClicked -> Wish.ShowWorkflowLeads
                MoreFeaturesView.UiEvent.ContactsClicked -> Wish.ShowContacts
                MoreFeaturesView.UiEvent.DealsClicked -> Wish.ShowDeals
                MoreFeaturesView.UiEvent.WebformsClicked -> Wish.ShowWebforms
                MoreFeaturesView.UiEvent.TasksClicked -> Wish.ShowTasks
                MoreFeaturesView.UiEvent.EmailTrackingClicked -> Wish.ShowEmailTracking
                is MoreFeaturesView.UiEvent.CardScannerClicked -> Wish.ScanBusinessCard(uiEvent.registryOwner)
                MoreFeaturesView.UiEvent.SettingsClicked -> Wish.ShowSettings
                MoreFeaturesView.UiEvent.LogOutClicked -> Wish.LogOut
                MoreFeaturesView.UiEvent.EditMoreFeaturesClicked -> Wish.EditMoreFeatures
            }
        })
    }
}
