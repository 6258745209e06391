/*
 * Wires the social-data screen's MVI feature to its view, to the shared feature, to the
 * coordinator and to analytics. Three bindings made at construction route the feature's news
 * outward: accept and decline decisions become shared update events and analytics events, and back
 * clicks go to the coordinator. A further pair of bindings, made when setup receives the view,
 * turns feature state into a flat list of view items and turns each UI event into a feature wish.
 * The news bindings exist from construction, while the view bindings exist only after setup has
 * been called.
 */
package com.prilelin.client.features.socialinfo.social

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.UpdateSocialNetworksSharedEvent
import com.prilelin.client.domain.entities.SocialProfileDecisionType

/**
 * The lifecycle owner is handed to AndroidBindings, which ties every binding here to that owner's
 * lifecycle.
 */
internal class SocialDataBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: SocialDataFeature,
    sharedFeature: SharedFeature,
    outEventId: String?,
    analyticsSender: AnalyticsSender,
    coordinator: Coordinator
) : AndroidBindings<SocialDataView>(lifecycleOwner) {

    init {
        // Accepting or declining a suggested profile tells the shared feature to refresh social
        // networks under the caller-supplied outEventId; when outEventId is null, or for any other
        // news, the mapper yields null and nothing is sent.
        binder.bind(feature.news to sharedFeature using { news ->
            when (news) {
                is SocialDataFeature.News.SuggestedProfileAccepted -> outEventId?.let {
                    UpdateSocialNetworksSharedEvent(it)
                }
                is SocialDataFeature.News.SuggestedProfileDeclined -> outEventId?.let {
                    UpdateSocialNetworksSharedEvent(it)
                }
                else -> null
            }
        })

        // Only BackClicked news reaches the coordinator, as the SocialDataBackClicked navigation
        // event; every other news maps to null.
        binder.bind(feature.news to coordinator using { news ->
            when (news) {
                SocialDataFeature.News.BackClicked -> SocialDataBackClicked
                else -> null
            }
        })

        // Each accept or decline decision is also logged once, with the decision type as its
        // string form and the network taken from the news.
        binder.bind(feature.news to analyticsSender using { news ->
            when (news) {
                is SocialDataFeature.News.SuggestedProfileAccepted -> AnalyticsEvent.MappedSocialProfile(
                    decisionType = SocialProfileDecisionType.Accept.toString(),
                    socialNetwork = news.socialNetwork
                )
                is SocialDataFeature.News.SuggestedProfileDeclined -> AnalyticsEvent.MappedSocialProfile(
                    decisionType = SocialProfileDecisionType.Decline.toString(),
                    socialNetwork = news.socialNetwork
                )
                else -> null
            }
        })
    }

    /**
     * Called with the view after construction; the state-to-view binding rebuilds the whole item
     * list on every state emission.
     */
    override fun setup(view: SocialDataView) {
        binder.bind(feature to view using { state ->
            val socialNetworkProfileItems: List<Any> =
                if (state.socialProfilesList.isNotEmpty()) {
                    // Entries whose profile list (the pair's second element) is empty are dropped,
                    // so [(A, [p1]), (B, [])] yields a single SocialNetworkProfilesItem for A.
                    state.socialProfilesList.filter { it.second.isNotEmpty() }
                        .map { SocialNetworkProfilesItem(it) }
                } else emptyList()

            // Items keep a fixed order: per-network rows, then other profiles, then suggested
            // profiles, then the declined section. That last section shows either the button or
            // the list, never both, because declinedProfilesVisible picks one and any empty group
            // adds nothing.
            SocialDataView.ViewModel(
                items = socialNetworkProfileItems +
                        (if (state.otherProfiles.isNotEmpty()) listOf(OtherProfilesItem(state.otherProfiles)) else emptyList()) +
                            (if(state.suggestedProfiles.isNotEmpty()) listOf(SuggestedProfilesItem(state.suggestedProfiles)) else emptyList()) +
                                (if (state.declinedProfiles.isNotEmpty() && !state.declinedProfilesVisible) listOf(DeclinedProfilesButtonItem) else emptyList()) +
                                    (if (state.declinedProfiles.isNotEmpty() && state.declinedProfilesVisible) listOf(DeclinedProfilesItem(state.declinedProfiles)) else emptyList()),
                profileAcceptedMessageVisible = state.profileAcceptedMessageVisible,
                profileDeclinedMessageVisible = state.profileDeclinedMessageVisible,
                suggestedProfilesOptionsMenuVisible = state.suggestedProfilesOptionsMenuVisible,
                profileOptionsMenuVisible = state.profileOptionsMenuVisible,
                declinedProfileOptionsMenuVisible = state.declinedProfileOptionsMenuVisible,
                isLoading = state.isLoading,
                error = state.error
            )
        })

        // The when is the lambda's result, so it must cover every UiEvent: a new event type needs
        // a branch here that maps it to a wish.
        binder.bind(view to feature using { uiEvent ->
            when (uiEvent) {
                is SocialDataView.UiEvent.BackClicked -> SocialDataFeature.Wish.NavigateBack
                is SocialDataView.UiEvent.AcceptSuggestedProfileClicked -> SocialDataFeature.Wish.AcceptSuggestedProfile(
                    uiEvent.profile
                )
                is SocialDataView.UiEvent.DeclineSuggestedProfileClicked ->SocialDataFeature.Wish.DeclineSuggestedProfile(
                    uiEvent.profile
                )
                SocialDataView.UiEvent.SuggestedProfileAcceptingCanceled -> SocialDataFeature.Wish.CancelAcceptingSuggestedProfileAction
                SocialDataView.UiEvent.SuggestedProfilesOptionsClicked -> SocialDataFeature.Wish.ShowSuggestedProfilesOptions
                SocialDataView.UiEvent.SuggestedProfilesOptionsCanceled -> SocialDataFeature.Wish.HideSuggestedProfilesOptions
                SocialDataView.UiEvent.DeclineAllSuggestedProfilesOptionsClicked -> SocialDataFeature.Wish.DeclineAllSuggestedProfiles
                is SocialDataView.UiEvent.SocialProfileClicked -> SocialDataFeature.Wish.ShowSocialProfile(
                    uiEvent.profileUrl,
                    uiEvent.type
                )
                SocialDataView.UiEvent.ShowDeclinedProfilesClicked -> SocialDataFeature.Wish.ShowDeclinedProfiles
                is SocialDataView.UiEvent.ProfileOptionsMenuClicked -> SocialDataFeature.Wish.ShowProfileOptions(
                    uiEvent.profile
                )
                SocialDataView.UiEvent.ProfileOptionsMenuCanceled -> SocialDataFeature.Wish.HideProfileOptions
                SocialDataView.UiEvent.MarkProfileAsIncorrectClicked -> SocialDataFeature.Wish.MarkProfileAsIncorrect
                is SocialDataView.UiEvent.DeclinedProfileOptionsMenuClicked -> SocialDataFeature.Wish.ShowDeclinedProfileOptions(
                    uiEvent.profile
                )
                SocialDataView.UiEvent.DeclinedProfileOptionsMenuCanceled -> SocialDataFeature.Wish.HideDeclinedProfileOptions
                SocialDataView.UiEvent.MarkProfileAsCorrectClicked -> SocialDataFeature.Wish.MarkProfileAsCorrect
            }
        })
    }
}
