/*
 * Wires NewContactFeature to the shared-event bus, the navigation coordinator and NewContactView.
 * Incoming shared events become feature wishes, and feature news goes both to other screens and to
 * navigation. In setup, each state is turned into a view model with a list of sections, and each
 * UI event becomes a wish. The bindings made in init exist from construction, while the view
 * bindings wait for setup to receive a view.
 */
package com.prilelin.client.features.newcontact

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.platform.recyclerview.ContactCompaniesItem
import com.prilelin.client.common.platform.recyclerview.ContactInfoItem
import com.prilelin.client.common.platform.recyclerview.LiveProfileDuplicateItem
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.UpdateContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateLiveProfileSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.domain.entities.SocialProfilesEntity
import com.prilelin.client.features.liveprofile.PersonalInfoItem
import com.prilelin.client.features.liveprofile.SuggestedSocialProfilesItem

class NewContactBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: NewContactFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    outEventId: String?,
    coordinator: Coordinator
) : AndroidBindings<NewContactView>(lifecycleOwner) {

    init {
        // Only UpdateLiveProfileSharedEvent under inEventId leads to a wish, which replaces the
        // contact's fields and avatar; any other event type maps to null and is ignored.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            val wish = when (event) {
                is UpdateLiveProfileSharedEvent -> NewContactFeature.Wish.UpdateContactProfile(event.contactFields, event.avatar)
                else -> null
            }
            // The null check keeps unrelated events from reaching the feature.
            wish?.let(feature::accept)
        }

        binder.apply {
            // Only ContactCreated news is shared outward; every other news maps to null, and the
            // binder drops it rather than passing it on.
            bind(feature.news to sharedFeature using { news ->
                when (news) {
                    is NewContactFeature.News.ContactCreated -> {
                        // With no outEventId, creation is not announced to other screens, but the
                        // coordinator binding below still receives ContactCreated.
                        outEventId?.let { eventId ->
                            UpdateContactSharedEvent(eventId, news.contact)
                        }
                    }
                    else -> null
                }
            })

            // The same news stream also feeds navigation, so ContactCreated triggers both the
            // shared event and a navigation event. The when covers each news case, so a new News
            // subtype will not compile until it is mapped here.
            bind(feature.news to coordinator using { news ->
                when (news) {
                    NewContactFeature.News.BackClicked -> NewContactNavigationEvent.BackClicked
                    is NewContactFeature.News.SendEmailClicked -> NewContactNavigationEvent.SendEmailClicked(news.email)
                    is NewContactFeature.News.LogCallClicked -> NewContactNavigationEvent.LogCallClicked(news.phoneNumber)
                    is NewContactFeature.News.ContactCreated -> NewContactNavigationEvent.ContactCreated(news.contact)
                    is NewContactFeature.News.ContactShown -> NewContactNavigationEvent.ContactShown(news.contact)
                    is NewContactFeature.News.EditContactShown -> NewContactNavigationEvent.EditContactShown(news.contact, inEventId)
                }
            })
        }
    }

    override fun setup(view: NewContactView) {
        binder.bind(
            feature to view using { state ->
                val contact = state.contact
                val suggestedSocialProfiles = state.suggestedSocialProfiles
                // The first item is always the title and description, with an empty
                // SocialProfilesEntity. Contact info, companies and suggested profiles are added
                // only when they have content. Example: a contact with one phone, no companies and
                // no suggestions gives two items, the personal info and the contact info.
                val personalInfo = contact.let { listOf(PersonalInfoItem(it.title, it.description, SocialProfilesEntity())) } +
                        (
                            if (contact.phones.isNotEmpty() || contact.emails.isNotEmpty() || contact.addresses.isNotEmpty()) {
                                // A single item holds phones, emails and addresses together; it is
                                // added when any one of the three is non-empty.
                                listOf(ContactInfoItem(contact.phones, contact.emails, contact.addresses))
                            } else {
                                emptyList()
                            }
                            ) +
                        (
                            if (contact.companies.isNotEmpty()) {
                                listOf(ContactCompaniesItem(contact.companies))
                            } else {
                                emptyList()
                            }
                            ) +
                        (
                            if (suggestedSocialProfiles.isNotEmpty()) {
                                // Suggestions use the contact's first name, while the header above
                                // uses the title and description.
                                listOf(SuggestedSocialProfilesItem(suggestedSocialProfiles, state.contact.firstName))
                            } else {
                                emptyList()
                            }
                            )
                // The view model is rebuilt in full from each new state, so the view needs no
                // earlier state.
                NewContactView.ViewModel(
                    avatarUrl = state.avatar?.url ?: state.contact.avatarUrl.orEmpty(),
                    fullName = state.contact.fullName,
                    items = personalInfo,
                    contactDuplicateItems = state.contactDuplicates.map { LiveProfileDuplicateItem(it) },
                    contactDuplicatesVisible = state.contactDuplicatesVisible,
                    isLoading = state.isLoading,
                    error = state.error
                )
            }
        )

        // The when has one branch for each UI event and maps it one-to-one to a wish, so it passes
        // no null to the feature.
        binder.bind(
            view to feature using { event ->
                when (event) {
                    NewContactView.UiEvent.BackClicked -> NewContactFeature.Wish.NavigateBack
                    NewContactView.UiEvent.EditContactClicked -> NewContactFeature.Wish.EditContact
                    NewContactView.UiEvent.AddContactClicked -> NewContactFeature.Wish.AddContact
                    is NewContactView.UiEvent.SocialProfileClicked -> NewContactFeature.Wish.ShowSocialProfile(
                        event.profileUrl,
                        event.type
                    )
                    is NewContactView.UiEvent.SocialProfileAccepted -> NewContactFeature.Wish.AcceptSocialProfile(event.socialProfile)
                    is NewContactView.UiEvent.SocialProfileDeclined -> NewContactFeature.Wish.DeclineSocialProfile(
                        event.socialProfile
                    )
                    is NewContactView.UiEvent.EmailClicked -> NewContactFeature.Wish.SendEmail(event.email)
                    is NewContactView.UiEvent.PhoneNumberClicked -> NewContactFeature.Wish.CallPhoneNumber(event.phoneNumber)
                    is NewContactView.UiEvent.LocationClicked -> NewContactFeature.Wish.ShowLocation(event.location)
                    is NewContactView.UiEvent.DuplicateClicked -> NewContactFeature.Wish.ChooseDuplicate(event.contact)
                    // Canceling the duplicates list hides it through the feature state, not
                    // directly in the view.
                    NewContactView.UiEvent.DuplicatesCanceled -> NewContactFeature.Wish.HideContactDuplicates
                }
            }
        )
    }
}
