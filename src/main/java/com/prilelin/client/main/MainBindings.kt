/*
 * Wires the main screen together with MVICore binder connections, so the view, the feature, the
 * coordinator and analytics never call one another directly. Feature news is fanned out twice:
 * once into navigation events for the coordinator and once into analytics events. The view's UI
 * events become feature wishes, and feature state is mapped into the view's ViewModel. Screen
 * changes coming from the coordinator are fed back into the feature, closing the loop. News
 * bindings are made at construction, while view bindings wait for setup, which needs a MainView
 * instance.
 */
package com.prilelin.client.main

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.navigation.MainCoordinator
import com.prilelin.client.navigation.NimbleScreen

/**
 * Only feature and coordinator are kept as fields because setup uses them again, while
 * analyticsSender is needed only by the init block.
 */
class MainBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: MainFeature,
    private val coordinator: MainCoordinator,
    analyticsSender: AnalyticsSender
): AndroidBindings<MainView>(lifecycleOwner) {

    /**
     * These bindings exist as soon as the object is built, independent of any view, so news is
     * routed even before setup runs.
     */
    init {
        // A transformer that returns null drops that news item, so nothing reaches the coordinator
        // for it. The when has no else, so adding a News subtype fails to compile until it is
        // mapped here.
        binder.bind((feature.news to coordinator using { news ->
            when (news) {
                MainFeature.News.SignInShown -> MainCoordinator.MainNavigationEvent.SignInShown
                MainFeature.News.AgendaShown -> MainCoordinator.MainNavigationEvent.AgendaShown
                MainFeature.News.WorkflowLeadsShown -> MainCoordinator.MainNavigationEvent.WorkflowLeadsShown
                is MainFeature.News.ContactsShown -> MainCoordinator.MainNavigationEvent.ContactsShown(news.vcardUri)
                MainFeature.News.DealsShown -> MainCoordinator.MainNavigationEvent.DealsShown
                MainFeature.News.WebformsShown -> MainCoordinator.MainNavigationEvent.WebformsShown
                MainFeature.News.TasksShown -> MainCoordinator.MainNavigationEvent.TasksShown
                MainFeature.News.SettingsShown -> MainCoordinator.MainNavigationEvent.SettingsShown
                MainFeature.News.MoreFeaturesShown -> MainCoordinator.MainNavigationEvent.MoreFeaturesShown
                is MainFeature.News.LiveProfileShown -> MainCoordinator.MainNavigationEvent.LiveProfileShown(news.link)
                is MainFeature.News.ActivityShown ->
                    MainCoordinator.MainNavigationEvent.ActivityShown(news.activityId, news.activityType, news.notificationType)
                is MainFeature.News.EmailTrackingShown -> MainCoordinator.MainNavigationEvent.EmailTrackingShown(news.messageId)
                is MainFeature.News.MessageTrackingShown -> MainCoordinator.MainNavigationEvent.MessageTrackingShown(
                    news.trackedId,
                    news.messageId,
                    news.messageSubject
                )
                is MainFeature.News.ContactShown -> MainCoordinator.MainNavigationEvent.ContactShown(news.contactId)
                is MainFeature.News.WebformShown -> MainCoordinator.MainNavigationEvent.WebformShown(news.webformId, news.responseId)
                is MainFeature.News.ScannedContactShown -> MainCoordinator.MainNavigationEvent.ScannedContactShown(
                    news.scanDataId,
                    news.fields
                )
                // These news items only matter to analytics, so they produce no navigation; they
                // are listed explicitly to keep the when exhaustive.
                MainFeature.News.AppOpened
                , MainFeature.News.BusinessCardScannerShown
                , MainFeature.News.AppUsed -> null
            }
        }))

        // Unlike the coordinator mapping, this one ends in else -> null, so any News not listed is
        // silently not tracked. That includes SignInShown, LiveProfileShown, ActivityShown,
        // ContactShown and the other detail screens. EmailTrackingShown reports the same tab label
        // whatever messageId it carries.
        binder.bind((feature.news to analyticsSender using { news ->
            when (news) {
                MainFeature.News.AppOpened -> AnalyticsEvent.OpenedApp
                MainFeature.News.AppUsed -> AnalyticsEvent.UsesAndroidApp
                // The string passed to ClickedTab is the label recorded by analytics, so renaming
                // one changes the reported data rather than the UI.
                MainFeature.News.AgendaShown -> AnalyticsEvent.ClickedTab("Agenda")
                MainFeature.News.WorkflowLeadsShown -> AnalyticsEvent.ClickedTab("Workflows")
                is MainFeature.News.ContactsShown -> AnalyticsEvent.ClickedTab("Contacts")
                MainFeature.News.DealsShown -> AnalyticsEvent.ClickedTab("Deals")
                MainFeature.News.WebformsShown -> AnalyticsEvent.ClickedTab("Webforms")
                MainFeature.News.TasksShown -> AnalyticsEvent.ClickedTab("Tasks")
                MainFeature.News.SettingsShown -> AnalyticsEvent.ClickedTab("Settings")
                is MainFeature.News.EmailTrackingShown -> AnalyticsEvent.ClickedTab("Email Tracking")
                MainFeature.News.MoreFeaturesShown -> AnalyticsEvent.ClickedTab("More")
                MainFeature.News.BusinessCardScannerShown -> AnalyticsEvent.ClickedTab("Business Card Scanner")
                else -> null
            }
        }))
    }

    /**
     * Called once a view exists; it adds the two-way link between view and feature plus the
     * coordinator feedback.
     */
    override fun setup(view: MainView) {
        // Exhaustive over UiEvent, so every new event must be mapped or explicitly mapped to null.
        binder.bind(view to feature using { uiEvent ->
            when (uiEvent) {
                MainView.UiEvent.Created -> MainFeature.Wish.OpenApp
                // Lifecycle events other than Created produce no wish, so resuming or pausing the
                // activity leaves feature state untouched.
                MainView.UiEvent.Resumed -> null
                MainView.UiEvent.Paused -> null
                MainView.UiEvent.Destroyed -> null
                MainView.UiEvent.PushNotificationsEnabled -> MainFeature.Wish.EnablePushNotifications
                MainView.UiEvent.PushNotificationsDisabled -> MainFeature.Wish.DisablePushNotifications
                MainView.UiEvent.PushNotificationsConfirmationCanceled -> MainFeature.Wish.CancelPushNotificationsConfirmation
                MainView.UiEvent.ResendEmailVerificationCodeClicked -> MainFeature.Wish.ResendEmailVerificationCode
                MainView.UiEvent.SignOutClicked -> MainFeature.Wish.SignOut
                MainView.UiEvent.AgendaClicked -> MainFeature.Wish.ShowAgenda
                MainView.UiEvent.WorkflowsClicked -> MainFeature.Wish.ShowWorkflowLeads
                MainView.UiEvent.ContactsClicked -> MainFeature.Wish.ShowContacts
                MainView.UiEvent.DealsClicked -> MainFeature.Wish.ShowDeals
                MainView.UiEvent.WebformsClicked -> MainFeature.Wish.ShowWebforms
                MainView.UiEvent.TasksClicked -> MainFeature.Wish.ShowTasks
                MainView.UiEvent.EmailTrackingClicked -> MainFeature.Wish.ShowEmailTracking
                is MainView.UiEvent.CardScannerClicked -> MainFeature.Wish.ScanBusinessCard(uiEvent.registryOwner)
                MainView.UiEvent.SettingsClicked -> MainFeature.Wish.ShowSettings
                MainView.UiEvent.MoreClicked -> MainFeature.Wish.ShowMoreFeatures
                MainView.UiEvent.EnvironmentClicked -> MainFeature.Wish.ShowEnvironments
                MainView.UiEvent.EnvironmentsHidden -> MainFeature.Wish.HideEnvironments
                is MainView.UiEvent.EnvironmentSelected -> MainFeature.Wish.ChangeEnvironment(uiEvent.environment)
            }
        })

        // Each emitted state is rebuilt into a full ViewModel. Most fields are copied as is;
        // allEnvironments is renamed to environments. selectEnvironmentAvailable is derived: with
        // the switcher enabled but currentScreen being anything other than SignInScreen, it is
        // false.
        binder.bind(feature to view using { state ->
            with(state) {
                MainView.ViewModel(
                    navigationItems = navigationItems,
                    selectedNavigationItem = selectedNavigationItem,
                    bottomNavigationVisible = bottomNavigationVisible,
                    confirmNotificationsMessageVisible = confirmNotificationsMessageVisible,
                    emailVerificationDueMessageVisible = emailVerificationDueMessageVisible,
                    emailVerificationSent = emailVerificationSent,
                    userEmail = userEmail,
                    notificationsPermissionRequiredMessageVisible = notificationsPermissionRequiredMessageVisible,
                    environments = allEnvironments,
                    currentEnvironment = currentEnvironment,
                    selectEnvironmentAvailable = isEnvironmentSwitcherEnabled && currentScreen is NimbleScreen.SignInScreen,
                    environmentsVisible = environmentsVisible,
                    isLoading = isLoading,
                    error = error
                )
            }
        })

        // Every value the coordinator emits is wrapped in ChangeScreen and sent to the feature.
        // This lets state such as currentScreen follow navigation that the feature's own news
        // started.
        binder.bind(coordinator to feature using {
            MainFeature.Wish.ChangeScreen(it)
        })
    }
}
