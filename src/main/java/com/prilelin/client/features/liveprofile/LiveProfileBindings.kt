/*
 * Links a LiveProfileFeature to everything around it: shared events from other screens, the
 * coordinator for navigation, analytics and the view. The constructor wires every connection that
 * does not need a view. An incoming update event becomes a wish. A created contact goes out as a
 * shared event. Selected news turns into navigation or analytics events. setup(view) adds the two
 * view-facing connections. Feature state is flattened into a LiveProfileView.ViewModel, and every
 * UI event is mapped to a feature wish. Each connection runs on the binder of AndroidBindings,
 * which is tied to the given LifecycleOwner.
 */
package com.prilelin.client.features.liveprofile

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.platform.recyclerview.CompanyInsightsItem
import com.prilelin.client.common.platform.recyclerview.LiveProfileDuplicateItem
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.common.sharedfeature.events.UpdateContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateLiveProfileSharedEvent

internal class LiveProfileBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: LiveProfileFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    outEventId: String?,
    analyticsSender: AnalyticsSender,
    coordinator: Coordinator
) : AndroidBindings<LiveProfileView>(lifecycleOwner) {

    init {
        // Only UpdateLiveProfileSharedEvent is acted on here. Any other event fails the safe cast,
        // the chain yields null, and feature.accept is never called.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            (event as? UpdateLiveProfileSharedEvent)
                ?.let {
                    LiveProfileFeature.Wish.UpdateLiveProfile(
                        contactFields = it.contactFields,
                        avatar = it.avatar
                    )
                }
                ?.let(feature::accept)
        }

        // A null result from the transformer means nothing is published for that news item.
        binder.bind(feature.news to sharedFeature using { news ->

            if (news !is LiveProfileFeature.News.ContactCreated || outEventId == null) return@using null

            UpdateContactSharedEvent(
                eventId = outEventId,
                contact = news.contact
            )
        })

        // News types not listed here map to null and cause no navigation. EditContactShown passes
        // inEventId as the edit screen's outEventId. The edit screen therefore answers on the
        // channel this class listens to, and the reply comes back as an UpdateLiveProfile wish.
        binder.bind(feature.news to coordinator using { news ->
            when (news) {
                LiveProfileFeature.News.BackClicked -> LiveProfileNavigationEvent.BackClicked
                is LiveProfileFeature.News.SendEmailClicked -> LiveProfileNavigationEvent.SendEmailClicked(
                    email = news.email
                )
                is LiveProfileFeature.News.LogCallClicked -> LiveProfileNavigationEvent.LogCallClicked(
                    phoneNumber = news.phoneNumber
                )
                is LiveProfileFeature.News.ContactCreated -> LiveProfileNavigationEvent.ContactCreated(
                    contact = news.contact
                )
                is LiveProfileFeature.News.ContactShown -> LiveProfileNavigationEvent.ContactShown(
                    contact = news.contact
                )
                is LiveProfileFeature.News.EditContactShown -> LiveProfileNavigationEvent.EditContactShown(
                    dossier = news.dossier,
                    outEventId = inEventId
                )
                else -> null
            }
        })

        // Only LiveProfileShown is reported, as a ShareVia event carrying its social profile link.
        binder.bind(feature.news to analyticsSender using { news ->
            if (news !is LiveProfileFeature.News.LiveProfileShown) return@using null
            AnalyticsEvent.ShareVia(
                socialProfileLink = news.socialProfileLink
            )
        })
    }

    /**
     * Must be called with the view before view-facing updates happen. The news connections from
     * init work without it.
     */
    override fun setup(view: LiveProfileView) {
        binder.bind(feature to view using { state ->
            val dossier = state.dossier
            // While the dossier is null, avatar and name fall back to empty strings instead of
            // being hidden.
            val avatarUrl = dossier?.avatarUrl ?: ""
            val contactName = dossier?.getFullName() ?: ""
            // Both entries depend on a loaded dossier. With a null dossier this section is an
            // empty list, not a list of nulls, because listOfNotNull drops them.
            val workSectionItems = listOfNotNull(
                dossier?.let { fetchedDossier ->
                    PersonalInfoItem(
                        title = fetchedDossier.title,
                        bio = fetchedDossier.bio,
                        socialProfiles = fetchedDossier.socialProfiles
                    )
                },
                AddContactActionItem.takeIf { dossier != null }
            )
            // The contact card appears only if there is at least one phone, at least one email, or
            // a location that is not empty. A null location counts as absent, because null ==
            // false is false. Example: no phones, no emails and a null location give an empty
            // list.
            val contactInfoItems = listOfNotNull(
                dossier
                    ?.takeIf {
                        it.phones.isNotEmpty() ||
                            it.location?.isEmpty == false ||
                            it.emails.isNotEmpty()
                    }
                    ?.let { fetchedDossier ->
                        ContactInfoItem(
                            phones = fetchedDossier.phones,
                            emails = fetchedDossier.emails,
                            locations = listOfNotNull(fetchedDossier.location?.formattedValue)
                        )
                    }
            )
            // Suggested profiles do not need a dossier. Without one, firstName is passed as null.
            val pdlItems = listOfNotNull(
                if (state.suggestedSocialProfiles.isNotEmpty()) {
                    SuggestedSocialProfilesItem(
                        suggestedProfiles = state.suggestedSocialProfiles,
                        firstName = dossier?.firstName
                    )
                } else {
                    null
                },
                dossier
                    ?.companyInsights
                    ?.let { companyInsightsEntity ->
                        CompanyInsightsItem(
                            companyInsights = companyInsightsEntity
                        )
                    }
            )
            // The summary requires non-empty summary fields, a dossier and a non-empty full name.
            // When firstName is null, the full name is shown in its place.
            val summaryItems = listOfNotNull(
                if (state.summaryFields.isNotEmpty() && dossier != null && dossier.getFullName().isNotEmpty()) {
                    SmartSummaryItem(
                        summaryFields = state.summaryFields,
                        firstName = dossier.firstName ?: dossier.getFullName()
                    )
                } else {
                    null
                }
            )
            // The order of the sections is fixed here: work, contact info, suggestions and
            // insights, then summary. A missing section adds no entries.
            val items = workSectionItems + contactInfoItems + pdlItems + summaryItems
            // Each duplicate becomes exactly one LiveProfileDuplicateItem, in the same order.
            val liveProfileDuplicates = state
                .liveProfileDuplicates
                .map(::LiveProfileDuplicateItem)

            LiveProfileView.ViewModel(
                avatarUrl = avatarUrl,
                fullName = contactName,
                items = items,
                liveProDuplicatesItems = liveProfileDuplicates,
                isLiveProfileDuplicatesVisible = state.isLiveProfileDuplicatesVisible,
                isLoading = state.isLoading,
                error = state.error
            )
        })

        // The when has no else branch, so it must cover every UiEvent. Adding a new UiEvent
        // without a mapping here fails to compile.
        binder.bind(view to feature using { uiEvent ->
            when (uiEvent) {
                LiveProfileView.UiEvent.BackClicked -> LiveProfileFeature.Wish.NavigateBack
                LiveProfileView.UiEvent.EditContactClicked -> LiveProfileFeature.Wish.EditContact
                LiveProfileView.UiEvent.AddContactClicked -> LiveProfileFeature.Wish.AddContact
                is LiveProfileView.UiEvent.SocialProfileClicked -> LiveProfileFeature.Wish.ShowSocialProfile(
                    profileUrl = uiEvent.profileUrl,
                    type = uiEvent.type
                )
                is LiveProfileView.UiEvent.SocialProfileAccepted -> LiveProfileFeature.Wish.AcceptSocialProfile(
                    socialProfile = uiEvent.socialProfile
                )
                is LiveProfileView.UiEvent.SocialProfileDeclined -> LiveProfileFeature.Wish.DeclineSocialProfile(
                    socialProfile = uiEvent.socialProfile
                )
                is LiveProfileView.UiEvent.EmailClicked -> LiveProfileFeature.Wish.SendEmail(uiEvent.email)
                is LiveProfileView.UiEvent.PhoneNumberClicked -> LiveProfileFeature.Wish.CallPhoneNumber(uiEvent.phoneNumber)
                is LiveProfileView.UiEvent.LocationClicked -> LiveProfileFeature.Wish.ShowLocation(
                    location = uiEvent.location
                )
                is LiveProfileView.UiEvent.LiveProfileDuplicateClicked -> LiveProfileFeature.Wish.ChooseLiveProfileDuplicate(
                    contact = uiEvent.contact
                )
                // Canceling the duplicate chooser only hides the list. Choosing a duplicate is
                // handled separately by ChooseLiveProfileDuplicate.
                LiveProfileView.UiEvent.LiveProfileDuplicateCanceled -> LiveProfileFeature.Wish.HideLiveProfileDuplicates
            }
        })
    }
}
