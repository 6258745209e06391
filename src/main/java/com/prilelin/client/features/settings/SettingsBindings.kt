/*
 * Connects the settings feature to its view and to navigation through MVICore binder connections.
 * When the object is constructed, feature news is forwarded to the coordinator as navigation
 * events. Once setup receives the view, feature state is mapped into the view's ViewModel, and the
 * view's UI events are mapped back into feature wishes. Nothing reaches the view, and no user
 * input reaches the feature, until setup has been called with the view.
 */
package com.prilelin.client.features.settings

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator

class SettingsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: SettingsFeature,
    coordinator: Coordinator,
) : AndroidBindings<SettingsView>(lifecycleOwner) {
    init {
        // Bound in init rather than in setup, so forwarding news to the coordinator does not
        // depend on the view. The when has no else branch, so any new News case must be mapped
        // here before this compiles.
        binder.bind(
            (feature.news to coordinator using {
                when (it) {
                    SettingsFeature.News.BackClicked -> SettingsNavigationEvent.BackClicked
                    SettingsFeature.News.ImportContactsClicked -> SettingsNavigationEvent.ImportContactsClicked
                    SettingsFeature.News.NotificationsClicked -> SettingsNavigationEvent.NotificationsClicked
                }
            })
        )
    }

    override fun setup(view: SettingsView) {
        binder.bind(
            (feature to view using {
                // A null messagesSettings falls back to tracking off and an empty default email,
                // and a null appVersion falls back to an empty string, so the view gets no nulls
                // for these fields. The emails list keeps only each account's identifier.
                SettingsView.ViewModel(
                    defaultEmailTracking = it.messagesSettings?.defaultEmailTracking
                        ?: false,
                    defaultEmail = it.messagesSettings?.defaultEmail ?: "",
                    emails = it.accounts.map { it.identifier },
                    emailsVisible = it.emailsVisible,
                    appVersion = it.appVersion ?: "",
                    isLoading = it.isLoading,
                    error = it.error,
                )
            })
        )
        binder.bind(
            (view to feature using {
                // Most UI events map one-to-one to a wish with no data. Only three carry a value
                // into their wish: the tracking toggle carries the new value, the email choice
                // carries the chosen email, and import contacts carries the registry owner.
                when (it) {
                    SettingsView.UiEvent.BackClicked -> SettingsFeature.Wish.NavigateBack
                    is SettingsView.UiEvent.DefaultEmailTrackingChanged -> SettingsFeature.Wish.ChangeDefaultEmailTracking(
                        it.value
                    )
                    SettingsView.UiEvent.DefaultEmailClicked -> SettingsFeature.Wish.ShowEmails
                    is SettingsView.UiEvent.DefaultEmailChanged -> SettingsFeature.Wish.ChangeDefaultEmail(
                        it.email
                    )
                    SettingsView.UiEvent.EmailsHidden -> SettingsFeature.Wish.HideEmails
                    is SettingsView.UiEvent.ImportContactsClicked -> SettingsFeature.Wish.ShowImportContacts(
                        it.registryOwner
                    )
                    SettingsView.UiEvent.NotificationsClicked -> SettingsFeature.Wish.ShowNotifications
                    SettingsView.UiEvent.ContactUsClicked -> SettingsFeature.Wish.ShowContactUs
                    SettingsView.UiEvent.FaqClicked -> SettingsFeature.Wish.ShowFaq
                    SettingsView.UiEvent.PrivacyPolicyClicked -> SettingsFeature.Wish.ShowPrivacyPolicy
                    SettingsView.UiEvent.TermsOfServiceClicked -> SettingsFeature.Wish.ShowTermsOfService
                }
            }
                )
        )
    }
}
