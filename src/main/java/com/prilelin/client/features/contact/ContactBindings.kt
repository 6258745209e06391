/*
 * Connects ContactFeature to its screen, to other screens through SharedFeature events, to the
 * Coordinator for navigation, and to the AnalyticsSender. The constructor does two things. It
 * turns shared events arriving under inEventId into Wishes. It also gives every News item the
 * feature emits to three separate connections, which may turn it into an outgoing shared event, a
 * navigation event or an analytics event. When setup receives the ContactView, each feature state
 * is rebuilt into a ContactView.ViewModel, and UI events flow back as Wishes. One News object can
 * produce output on more than one connection; a delete click, for example, both notifies other
 * screens and navigates.
 */
package com.prilelin.client.features.contact

import androidx.lifecycle.LifecycleOwner

import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.platform.recyclerview.CompanyInsightsItem
import com.prilelin.client.common.platform.recyclerview.ContactCompaniesItem
import com.prilelin.client.common.platform.recyclerview.ContactDuplicateItem
import com.prilelin.client.common.platform.recyclerview.ContactInfoItem
import com.prilelin.client.common.platform.recyclerview.ContactOverdueInteractionsItem
import com.prilelin.client.common.platform.recyclerview.ContactPastInteractionsItem
import com.prilelin.client.common.platform.recyclerview.ContactPendingInteractionsItem
import com.prilelin.client.common.platform.recyclerview.ContactPersonalInfoItem
import com.prilelin.client.common.platform.recyclerview.ContactPipelinesItem
import com.prilelin.client.common.platform.recyclerview.ContactSmartSummaryItem
import com.prilelin.client.common.platform.recyclerview.ContactSuggestedProfilesItem
import com.prilelin.client.common.platform.recyclerview.ContactTagsItem
import com.prilelin.client.common.platform.recyclerview.ContactTopFieldsItem
import com.prilelin.client.common.platform.recyclerview.RemindPeriodTypeItem
import com.prilelin.client.common.platform.recyclerview.UserItem
import com.prilelin.client.common.platform.recyclerview.WorkflowPipelineItem
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.ChangeDataFieldsSharedEvent
import com.prilelin.client.common.sharedfeature.events.ConvertWorkflowSharedEvent
import com.prilelin.client.common.sharedfeature.events.DeleteActivitySharedEvent
import com.prilelin.client.common.sharedfeature.events.DeleteContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateActivitySharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateCallSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateContactPrivacySharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateContactReminderSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateDealSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateEventSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateInteractionsSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateMessageSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateNewDealSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateNoteSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateSocialNetworksSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateTagsSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateTaskSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateThreadSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateWorkflowsSharedEvent
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.RemindPeriodType
import com.prilelin.client.domain.entities.periodType
import com.prilelin.client.domain.entities.SocialProfileDecisionType
import com.prilelin.client.features.contact.ContactFeature.News
import com.prilelin.client.features.contact.ContactFeature.Wish
import com.prilelin.client.features.contact.ContactView.UiEvent

/**
 * outEventId may be null, and then no shared event is ever sent out. inEventId is both the key
 * this screen listens on and the id handed to most navigation events.
 */
class ContactBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: ContactFeature,
    sharedFeature: SharedFeature,
    outEventId: String?,
    inEventId: String,
    analyticsSender: AnalyticsSender,
    coordinator: Coordinator
) : AndroidBindings<ContactView>(lifecycleOwner) {

    /**
     * Runs at construction, so the shared-event, navigation and analytics connections exist before
     * setup and do not depend on the view.
     */
    init {
        // Maps events delivered for inEventId to Wishes, and several event kinds collapse into one
        // refresh Wish. Contact, data-field and social-network changes all become UpdateContact.
        // Task, event, call, activity, note, thread and message updates become UpdateInteractions.
        // Deal, new-deal, deleted-activity and interaction updates become
        // UpdateDealsWithInteractions. Any other event yields null, and the trailing ?.let skips
        // feature.accept. The listener's first argument is ignored.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            when (event) {
                is UpdateTagsSharedEvent -> Wish.UpdateTags(event.tags)
                is UpdateContactSharedEvent -> Wish.UpdateContact
                is ChangeDataFieldsSharedEvent -> Wish.UpdateContact
                is UpdateSocialNetworksSharedEvent -> Wish.UpdateContact
                is UpdateContactPrivacySharedEvent -> Wish.UpdateContactPrivacy(event.contact)
                is UpdateContactReminderSharedEvent -> Wish.ChangeRemindPeriod(event.period)
                is UpdateTaskSharedEvent -> Wish.UpdateInteractions
                is UpdateEventSharedEvent -> Wish.UpdateInteractions
                is UpdateCallSharedEvent -> Wish.UpdateInteractions
                is UpdateDealSharedEvent -> Wish.UpdateDealsWithInteractions
                is UpdateNewDealSharedEvent -> Wish.UpdateDealsWithInteractions
                is UpdateActivitySharedEvent -> Wish.UpdateInteractions
                is UpdateNoteSharedEvent -> Wish.UpdateInteractions
                is UpdateThreadSharedEvent -> Wish.UpdateInteractions
                is UpdateMessageSharedEvent -> Wish.UpdateInteractions
                is DeleteActivitySharedEvent -> Wish.UpdateDealsWithInteractions
                is UpdateInteractionsSharedEvent -> Wish.UpdateDealsWithInteractions
                is UpdateWorkflowsSharedEvent -> Wish.UpdateContactWithActivePipelines
                is ConvertWorkflowSharedEvent -> Wish.FinishConvertingWorkflowToDeal
                else -> null
            }?.let(feature::accept)
        }

        // Every branch needs outEventId, so while it is null each branch yields null and nothing
        // reaches sharedFeature. ConvertWorkflowToDealClicked and ContactWorkflowUpdated emit the
        // same UpdateWorkflowsSharedEvent. DeleteContactClicked is also handled by the navigation
        // connection below.
        binder.bind(feature.news to sharedFeature using { news ->
            when (news) {
                is News.DeleteContactClicked -> outEventId?.let { DeleteContactSharedEvent(outEventId, news.contactId) }
                is News.ContactUpdated -> outEventId?.let { UpdateContactSharedEvent(outEventId, news.contact) }
                is News.ConvertWorkflowToDealClicked -> outEventId?.let { UpdateWorkflowsSharedEvent(outEventId) }
                is News.ContactWorkflowUpdated -> outEventId?.let { UpdateWorkflowsSharedEvent(outEventId) }
                else -> null
            }
        })

        // Each News also reaches this connection independently of the one above. Most navigation
        // events carry inEventId. Back, linked contacts, bio, files, company info, delete, reply,
        // reply all, forward and send email do not. News that matches no branch, such as
        // ContactUpdated, maps to null and causes no navigation.
        binder.bind(feature.news to coordinator using { news ->
            when (news) {
                is News.BackClicked -> ContactNavigationEvent.BackClicked
                is News.AddNoteClicked -> ContactNavigationEvent.AddNoteClicked(news.contact, inEventId)
                is News.AddTaskClicked -> ContactNavigationEvent.AddTaskClicked(news.contact, news.isCompleted, news.description, inEventId)
                is News.AddEventClicked -> ContactNavigationEvent.AddEventClicked(news.contact, inEventId)
                is News.AddCustomActivityClicked -> ContactNavigationEvent.AddCustomActivityClicked(news.contact, news.typeId, news.isCompleted, inEventId)
                is News.AddCallClicked -> ContactNavigationEvent.AddCallClicked(news.contact, news.phoneNumber, inEventId)
                is News.AddMessageClicked -> ContactNavigationEvent.AddMessageClicked(news.contact, inEventId)
                is News.AddDealClicked -> ContactNavigationEvent.AddDealClicked(news.contact, inEventId)
                is News.LickedContactsClicked -> ContactNavigationEvent.LickedContactsClicked(news.companyName)
                is News.CustomPrivacyClicked -> ContactNavigationEvent.CustomPrivacyClicked(news.contactId, news.ownerId, news.privacy, inEventId)
                is News.ContactInfoClicked -> ContactNavigationEvent.ContactInfoClicked(news.contactId, inEventId)
                is News.EditTagsClicked -> ContactNavigationEvent.EditTagsClicked(news.contactId, news.tags, inEventId)
                is News.SocialInfoClicked -> ContactNavigationEvent.SocialInfoClicked(news.contactId, inEventId)
                is News.InteractionsClicked -> ContactNavigationEvent.InteractionsClicked(news.contact, inEventId)
                is News.BioClicked -> ContactNavigationEvent.BioClicked(news.contact)
                is News.FilesClicked -> ContactNavigationEvent.FilesClicked(news.contactId)
                is News.WorkflowsClicked -> ContactNavigationEvent.WorkflowsClicked(news.contact, inEventId)
                is News.CompanyClicked -> ContactNavigationEvent.CompanyClicked(news.companyContactId, inEventId)
                is News.CompanyInfoClicked -> ContactNavigationEvent.CompanyInfoClicked(news.companies)
                is News.EditContactClicked -> ContactNavigationEvent.EditContactClicked(news.contact, news.pipelineId, inEventId)
                is News.DeleteContactClicked -> ContactNavigationEvent.DeleteContactClicked
                // Has no is, so it matches by equality against a single object rather than by
                // type, unlike the branches around it that read fields from the news.
                News.CustomStayInTouchClicked -> ContactNavigationEvent.CustomStayInTouchClicked(inEventId)
                is News.ShowActivityClicked -> ContactNavigationEvent.ShowActivityClicked(news.activityId, news.nestedActivityId, news.activityType, news.contact, inEventId)
                is News.EditActivityClicked -> ContactNavigationEvent.EditActivityClicked(news.activityId, news.nestedActivityId, news.activityType, inEventId)
                is News.ReplyMessageClicked -> ContactNavigationEvent.ReplyMessageClicked(news.messageId)
                is News.ReplyAllMessageClicked -> ContactNavigationEvent.ReplyAllMessageClicked(news.messageId)
                is News.ForwardMessageClicked -> ContactNavigationEvent.ForwardMessageClicked(news.messageId)
                is News.SendEmailClicked -> ContactNavigationEvent.SendEmailClicked(news.email)
                is News.ConvertWorkflowToDealClicked -> ContactNavigationEvent.ConvertWorkflowToDealClicked(news.contact, inEventId)
                is News.WorkflowFieldsClicked -> ContactNavigationEvent.WorkflowFieldsClicked(news.contact, news.workflow, inEventId)
                else -> null
            }
        })

        // A when without a subject lets equality checks on object News values and type checks with
        // extra conditions sit in one list. The first condition that holds wins, and only News
        // listed here produces an analytics event.
        binder.bind(feature.news to analyticsSender using { news ->
            when {
                // Fires on ContactScreenOpened, which this file never creates; it comes from the
                // feature.
                news == News.ContactScreenOpened -> AnalyticsEvent.CpvOpened
                news is News.SocialInfoClicked -> AnalyticsEvent.ExploreSocialDetails
                // Accepting and declining both send MappedSocialProfile. They differ only by the
                // decision type's toString value and both carry the social network.
                news is News.SuggestedProfileAccepted -> AnalyticsEvent.MappedSocialProfile(SocialProfileDecisionType.Accept.toString(), news.socialNetwork)
                news is News.SuggestedProfileDeclined -> AnalyticsEvent.MappedSocialProfile(SocialProfileDecisionType.Decline.toString(), news.socialNetwork)
                news == News.ContactSavedToPhoneBook -> AnalyticsEvent.AddToPhonebook
                news == News.ContactShared -> AnalyticsEvent.SharedContact
                // A call click whose phone number is null or empty still navigates through the
                // coordinator but sends no Called event.
                news is News.AddCallClicked && !news.phoneNumber.isNullOrEmpty() -> AnalyticsEvent.Called
                else -> null
            }
        })
    }

    /**
     * Receives the view and adds two connections to the shared binder: feature state to view, and
     * view UI events to feature Wishes.
     */
    override fun setup(view: ContactView) {
        // Rebuilds the whole ViewModel from every state the feature emits. While state.contact is
        // null, each derived field falls back to empty text, false, null or an empty list.
        binder.bind(feature to view using { state ->
            val contact = state.contact

            // The elvis defaults keep the header values non-null while no contact is loaded.
            val avatarUrl = contact?.avatarUrl ?: ""
            val hqAvatarUrl = contact?.hqAvatarUrl ?: ""
            val fullName = contact?.fullName ?: ""
            val isImportant = contact?.isImportant ?: false
            val isCompany = contact?.isCompany ?: false
            val reminder = contact?.reminder
            val ownerId = contact?.ownerId ?: ""
            // Stays null when no user in state.users has the contact's ownerId, and
            // ContactPersonalInfoItem receives it that way.
            val owner = state.users.firstOrNull { it.userId == ownerId }

            // The personal info card is always present, even when contact is null.
            val personalInfoItems = listOf(
                ContactPersonalInfoItem(contact, owner)
            )

            // Needs a company contact, the hasCompanyInsightsFields flag, and insights in the
            // dossier. If the dossier or its companyInsights is missing, no card is shown even
            // when both flags hold.
            val companyInsightsItems = if (contact?.isCompany == true && state.hasCompanyInsightsFields) {
                state.dossier?.companyInsights?.let { insights -> listOf(CompanyInsightsItem(insights)) } ?: emptyList()
            } else {
                emptyList()
            }

            // One card is shown when any of phones, emails or addresses is non-empty, with each
            // list cut to its first two entries. For example, three phones, no emails and one
            // address give a card with two phones, no emails and one address. A null contact makes
            // all three checks true, so there is no card.
            val contactInfoItems = if (contact?.phones.isNullOrEmpty() && contact?.emails.isNullOrEmpty() && contact?.addresses.isNullOrEmpty()) {
                emptyList()
            } else {
                listOf(
                    ContactInfoItem(
                        contact?.phones?.take(2).orEmpty(),
                        contact?.emails?.take(2).orEmpty(),
                        contact?.addresses?.take(2).orEmpty()
                    )
                )
            }

            // The companies card appears only when the contact has at least one company.
            val contactCompaniesItem = if (contact?.companies.isNullOrEmpty()) {
                emptyList()
            } else {
                listOf(ContactCompaniesItem(contact?.companies.orEmpty()))
            }

            // The tags card in infoItems is added even when this list is empty.
            val contactTagsItem = contact?.sortedTags.orEmpty()

            // Only for person contacts with hasSmartSummaryFields set. At most the first three
            // summary fields are passed, and exactly one item is produced even if summaryFields is
            // empty.
            val summaryFields = if (contact?.isPerson == true && state.hasSmartSummaryFields) {
                state.summaryFields
                    .take(3)
                    .let { summaries ->
                        val contactName = state.dossier?.firstName ?: state.dossier?.getFullName() ?: ""
                        // The name prefers the dossier's firstName, then getFullName, then an
                        // empty string.
                        listOf(ContactSmartSummaryItem(summaries, contactName))
                    }
            } else {
                emptyList()
            }

            // The suggested profiles card depends only on the state list, not on the contact.
            val suggestedProfilesListItem = if (state.suggestedProfilesList.isNotEmpty()) {
                listOf(ContactSuggestedProfilesItem(state.suggestedProfilesList))
            } else {
                emptyList()
            }

            // The overdue, pending and past cards follow one rule: a card exists only when its
            // list is non-empty, it shows the first two entries, and it shares calendars and
            // dealFields.
            val overdueActivitiesItem = if (state.overdueActivities.isNotEmpty()) {
                listOf(
                    ContactOverdueInteractionsItem(
                        state.overdueActivities.take(2),
                        state.calendars,
                        state.dealFields
                    )
                )
            } else {
                emptyList()
            }

            val pendingProceedingsItem = if (state.pendingProceedings.isNotEmpty()) {
                listOf(
                    ContactPendingInteractionsItem(
                        state.pendingProceedings.take(2),
                        state.calendars,
                        state.dealFields
                    )
                )
            } else {
                emptyList()
            }

            val pastProceedingsItem = if (state.pastProceedings.isNotEmpty()) {
                listOf(
                    ContactPastInteractionsItem(
                        state.pastProceedings.take(2),
                        state.calendars,
                        state.dealFields
                    )
                )
            } else {
                emptyList()
            }

            // Fixes the card order. The pipelines, tags and top-fields cards are always present
            // and the rest depend on the checks above. For example, a null contact with every
            // state list empty gives four items: personal info, pipelines, tags and top fields.
            val infoItems =
                personalInfoItems +
                companyInsightsItems +
                contactInfoItems +
                listOf(ContactPipelinesItem(state.activePipelines)) +
                contactCompaniesItem +
                listOf(ContactTagsItem(contactTagsItem)) +
                listOf(ContactTopFieldsItem(contact, state.pendingDeals, state.dealFields)) +
                summaryFields +
                suggestedProfilesListItem +
                overdueActivitiesItem +
                pendingProceedingsItem +
                pastProceedingsItem

            // UserItem(null) always comes first, followed by every user whose id differs from the
            // contact's ownerId. For example, users A, B and C with owner B give [null, A, C].
            val users = listOf(UserItem(null)) +
            state.users
                .filter { it.userId != contact?.ownerId }
                .map { user -> UserItem(user) }

            // Entries whose avatar url is null are dropped, and the rest keep a non-null url. A
            // missing dossier or missing social profiles gives an empty list.
            val socialProfileAvatars = state.dossier?.socialProfiles?.getSocialProfileAvatars()?.mapNotNull { (network, url) -> url?.let { network to it } } ?: emptyList()
            // A duplicate is marked chosen when any chosen entry has the same id. The match is by
            // id, not by object equality.
            val contactDuplicateItems = state.contactDuplicates.map { contactDuplicate ->
                ContactDuplicateItem(contactDuplicate, state.chosenContactDuplicates.any { it.id == contactDuplicate.id })
            }
            val maxMergeContactCount = state.maxMergeContactCount
            // Offers only pipelines the contact is not already in and that are available. For
            // example, pipelines P1, P2 and P3, with P1 active and P3 unavailable, leave only P2.
            val contactsPipelines = state.contactsPipelines
                .filter { pipeline ->
                    state.activePipelines.none { it.pipelineId == pipeline.pipelineId } &&
                    pipeline.isAvailable
                }
                .map(::WorkflowPipelineItem)
            // Falls back to an empty name while no pipeline is selected.
            val pipelineName = state.selectedPipeline?.pipelineName ?: ""
            val pipelineStages = state.pipelineStages
            val pipelineLostReasons = state.pipelineLostReasons

            // When metadata is null, all four lead value lists become empty, while their
            // visibility flags below still come straight from state.
            val leadSourceValues = state.metadata?.leadSourceValues ?: emptyList()
            val leadStatusValues = state.metadata?.leadStatusValues ?: emptyList()
            val leadTypeValues = state.metadata?.leadTypeValues ?: emptyList()
            val leadRatingValues = state.metadata?.leadRatingValues ?: emptyList()

            val leadSourceValuesVisible = state.leadSourceValuesVisible
            val leadStatusValuesVisible = state.leadStatusValuesVisible
            val leadTypeValuesVisible = state.leadTypeValuesVisible
            val leadRatingValuesVisible = state.leadRatingValuesVisible

            val optionsMenuVisible = state.optionsMenuVisible

            val quickNavigationMenuVisible = state.quickNavigationMenuVisible
            val scheduleMenuVisible = state.scheduleMenuVisible
            val logMenuVisible = state.logMenuVisible
            val sendMessageMenuVisible = state.sendMessageMenuVisible
            val privacyValuesVisible = state.privacyValuesVisible
            val reminderValuesVisible = state.reminderValuesVisible
            // Builds four fixed periods plus Custom, and marks an option selected when the
            // reminder's periodType matches it. With no reminder, none is selected. Custom also
            // carries the reminder's period, or 0 when there is none.
            val remindTypeItems = listOf(
                RemindPeriodTypeItem(RemindPeriodType.Weekly, reminder?.periodType == RemindPeriodType.Weekly),
                RemindPeriodTypeItem(RemindPeriodType.Monthly, reminder?.periodType == RemindPeriodType.Monthly),
                RemindPeriodTypeItem(RemindPeriodType.Quarterly, reminder?.periodType == RemindPeriodType.Quarterly),
                RemindPeriodTypeItem(RemindPeriodType.Annually, reminder?.periodType == RemindPeriodType.Annually),
                RemindPeriodTypeItem(RemindPeriodType.Custom, reminder?.periodType == RemindPeriodType.Custom, contact?.reminder?.period ?: 0)
            )
            // Reset and Remove are never preselected and appear only when a reminder exists. The
            // combined list therefore has seven items with a reminder and five without.
            val resetRemoveTypeItems = if (contact?.reminder != null) {
                listOf(
                    RemindPeriodTypeItem(RemindPeriodType.Reset, false),
                    RemindPeriodTypeItem(RemindPeriodType.Remove, false)
                )
            } else {
                emptyList()
            }
            val remindPeriodTypeItems = remindTypeItems + resetRemoveTypeItems
            val usersVisible = state.usersVisible
            val workflowPipelinesVisible = state.workflowPipelinesVisible
            val pipelineStagesVisible = state.pipelineStagesVisible
            val pipelineLostReasonsVisible = state.pipelineLostReasonsVisible
            val suggestedProfilesOptionsMenuVisible = state.suggestedProfilesOptionsMenuVisible
            val profileAcceptedMessageVisible = state.profileAcceptedMessageVisible
            val profileDeclinedMessageVisible = state.profileDeclinedMessageVisible
            val activityOptionsMenuVisible = state.activityOptionsMenuVisible
            val messageOptionsMenuVisible = state.messageOptionsMenuVisible
            val canRemoveThreadOrMessage = state.canRemoveThreadOrMessage
            val exitWorkflowSuccessfulVisible = state.exitWorkflowSuccessfulVisible
            val fileAttachedSuccessfulVisible = state.fileAttachedSuccessfulVisible
            val activityTypes = state.activityTypes
            // True when the contact has a non-empty parent company id or at least one company.
            val hasCompanies = !contact?.parentCompanyContactId.isNullOrEmpty() || !contact?.companies.isNullOrEmpty()
            // The value passed as isPerson needs both the Person record type and hasCompanies. A
            // person with no company link gives false, and so does a null contact.
            val isPerson = contact?.recordType == ContactType.Person && hasCompanies
            val hasTwitter = contact?.hasTwitter ?: false
            val hasFacebook = contact?.hasFacebook ?: false
            // Falls back to false for a null contact, as do hasTwitter and hasFacebook above.
            val isEditable = contact?.isEditable ?: false
            val selectedActivityType = state.selectedActivityType
            val wantRemoveActivity = state.wantRemoveActivity
            val wantRemoveContact = state.wantRemoveContact
            val wantRemoveFromWorkflow = state.wantRemoveFromWorkflow
            val duplicatesVisible = state.isDuplicatesVisible
            val changePhotoMenuVisible = state.changePhotoMenuVisible
            val noAssignedEmailsMessageVisible = state.noAssignedEmailsMessageVisible
            val isLoading = state.isLoading
            val error = state.error

            // The constructor arguments are positional, so their order must match the ViewModel's
            // parameters exactly. A reordered parameter list would swap values of the same type,
            // such as the many Booleans, without a compile error.
            ContactView.ViewModel(
                avatarUrl,
                hqAvatarUrl,
                fullName,
                isImportant,
                isCompany,
                reminder,
                infoItems,
                users,
                socialProfileAvatars,
                contactDuplicateItems,
                maxMergeContactCount,
                contactsPipelines,
                pipelineName,
                pipelineStages,
                pipelineLostReasons,
                leadSourceValues,
                leadStatusValues,
                leadTypeValues,
                leadRatingValues,
                leadSourceValuesVisible,
                leadStatusValuesVisible,
                leadTypeValuesVisible,
                leadRatingValuesVisible,
                optionsMenuVisible,
                optionsMenuVisible,
                quickNavigationMenuVisible,
                scheduleMenuVisible,
                logMenuVisible,
                sendMessageMenuVisible,
                privacyValuesVisible,
                reminderValuesVisible,
                remindPeriodTypeItems,
                usersVisible,
                workflowPipelinesVisible,
                pipelineStagesVisible,
                pipelineLostReasonsVisible,
                suggestedProfilesOptionsMenuVisible,
                profileAcceptedMessageVisible,
                profileDeclinedMessageVisible,
                activityOptionsMenuVisible,
                messageOptionsMenuVisible,
                canRemoveThreadOrMessage,
                exitWorkflowSuccessfulVisible,
                fileAttachedSuccessfulVisible,
                activityTypes,
                isPerson,
                hasTwitter,
                hasFacebook,
                isEditable,
                selectedActivityType,
                wantRemoveActivity,
                wantRemoveContact,
                wantRemoveFromWorkflow,
                duplicatesVisible,
                changePhotoMenuVisible,
                noAssignedEmailsMessageVisible,
                isLoading,
                error
            )
        })

        // Turns each UiEvent into exactly one Wish. The when has no else branch, so it must cover
        // every UiEvent case, and a new UiEvent case needs a branch here before this compiles.
        binder.bind(view to feature using { uiEvent ->
            when (uiEvent) {
                // Created is the only event that produces OpenScreen.
                UiEvent.Created -> Wish.OpenScreen

                // header
                UiEvent.BackClicked -> Wish.CloseScreen

                // change photo
                UiEvent.ChangePhotoClicked -> Wish.ShowChangePhotoMenu
                // Menu events come in show and hide pairs, each mapped to its own Wish, and the
                // same pattern repeats for the privacy, stay-in-touch, users, schedule, log and
                // send-message menus below.
                UiEvent.ChangePhotoCanceled -> Wish.HideChangePhotoMenu
                is UiEvent.UploadPhotoClicked -> Wish.ChangePhoto(uiEvent.registryOwner)
                // Removing the photo carries no data, whereas uploading passes registryOwner and
                // updating passes the social photo url.
                UiEvent.RemovePhotoClicked -> Wish.RemovePhoto
                is UiEvent.UpdatePhotoClicked -> Wish.UpdateAvatarFromSocialPhoto(uiEvent.url)

                // quick navigation panel
                UiEvent.ContactFavoriteClicked -> Wish.ChangeContactImportance
                // Maps to the same EditContact Wish as EditContactClicked in the options menu.
                UiEvent.AddTitleClicked -> Wish.EditContact
                UiEvent.LinkedContactsClicked -> Wish.ShowLickedContacts
                // SocialProfilesClicked in the quick navigation menu maps to this same
                // ShowSocialInfo Wish.
                UiEvent.SocialInfoClicked -> Wish.ShowSocialInfo
                is UiEvent.PrivacyChanged -> Wish.ChangePrivacy(uiEvent.privacy)
                // ContactPrivacyClicked opens the privacy values, while PrivacyChanged above
                // carries the chosen privacy.
                UiEvent.ContactPrivacyClicked -> Wish.ShowPrivacyValues
                UiEvent.PrivacyValuesHidden -> Wish.HidePrivacyValues
                is UiEvent.StayInTouchChanged -> Wish.ChangeStayInTouch(uiEvent.period, uiEvent.date)
                // The chosen stay-in-touch period and date arrive separately through
                // StayInTouchChanged above.
                UiEvent.ContactStayInTouchClicked -> Wish.ShowStayInTouchValues
                UiEvent.StayInTouchValuesHidden -> Wish.HideStayInTouchValues
                is UiEvent.OwnerChanged -> Wish.ChangeOwner(uiEvent.user)
                // Opens the owner list built in setup, whose first entry is UserItem(null).
                UiEvent.ContactOwnerClicked -> Wish.ShowUsers
                UiEvent.UsersHidden -> Wish.HideUsers

                // quick actions panel
                UiEvent.AddNoteClicked -> Wish.AddNote

                // Scheduling and logging use separate menus, while the activity kinds below map to
                // their own Wishes.
                UiEvent.ScheduleActivityClicked -> Wish.ShowScheduleActivityMenu
                UiEvent.ScheduleActivityCanceled -> Wish.HideScheduleActivityMenu
                UiEvent.LogActivityClicked -> Wish.ShowLogActivityMenu
                UiEvent.LogActivityCanceled -> Wish.HideLogActivityMenu
                UiEvent.SendMessageMenuClicked -> Wish.ShowSendMessageMenu
                UiEvent.SendMessageMenuCanceled -> Wish.HideSendMessageMenu
                // The quick-action email button maps to AddMessage, while EmailClicked on a
                // contact address maps to SendEmail with that address.
                UiEvent.SendEmailClicked -> Wish.AddMessage
                // The Twitter and Facebook messaging options relate to the hasTwitter and
                // hasFacebook flags passed in the ViewModel.
                UiEvent.SendTwitterMessageClicked -> Wish.AddTwitterMessage
                UiEvent.SendTwitterMentionClicked -> Wish.AddTwitterMention
                UiEvent.SendFacebookMessageClicked -> Wish.AddFacebookMessage
                UiEvent.AddDealClicked -> Wish.AddDeal
                UiEvent.AddTaskClicked -> Wish.AddTask
                UiEvent.AddEventClicked -> Wish.AddEvent
                // AddCall carries no number here; AddCallClicked News carries a phone number on
                // its way to navigation and analytics.
                UiEvent.AddCallClicked -> Wish.AddCall
                is UiEvent.AddCustomActivityClicked -> Wish.AddCustomActivity(uiEvent.typeId)

                // cards
                UiEvent.ContactInfoClicked -> Wish.ShowContactInfo
                // Tag editing passes no tags from the view; the EditTagsClicked News sent to the
                // coordinator carries them.
                UiEvent.EditTagsClicked -> Wish.EditTags
                UiEvent.SmartSummaryClicked -> Wish.ShowSmartSummary
                UiEvent.SuggestedProfilesOptionsClicked -> Wish.ShowSuggestedProfilesOptions
                UiEvent.SuggestedProfilesOptionsCanceled -> Wish.HideSuggestedProfilesOptions
                // Declining all suggested profiles is a single Wish, separate from the per-profile
                // accept and decline events.
                UiEvent.DeclineAllSuggestedProfilesOptionsClicked -> Wish.DeclineAllSuggestedProfiles
                is UiEvent.AcceptSuggestedProfileClicked -> Wish.AcceptSuggestedProfile(uiEvent.profile)
                is UiEvent.DeclineSuggestedProfileClicked -> Wish.DeclineSuggestedProfile(uiEvent.profile)
                // Cancelling an acceptance has its own Wish, apart from hiding the options menu.
                UiEvent.SuggestedProfileAcceptingCanceled -> Wish.CancelAcceptingSuggestedProfileAction

                // options menu
                UiEvent.OptionsMenuClicked -> Wish.ShowOptionsMenu
                UiEvent.OptionsMenuCanceled -> Wish.HideOptionsMenu
                // Same Wish as AddTitleClicked in the quick navigation panel.
                UiEvent.EditContactClicked -> Wish.EditContact
                is UiEvent.AttachFileClicked -> Wish.AttachFile(uiEvent.registryOwner)
                is UiEvent.SaveContactToPhonebookClicked -> Wish.SaveContactToPhonebook(uiEvent.registryOwner)
                is UiEvent.ShareContactClicked -> Wish.ShareContact(uiEvent.registryOwner)
                // Deleting is a request; ContactRemovingConfirmed and ContactRemovingCanceled
                // arrive later as separate events.
                UiEvent.DeleteContactClicked -> Wish.DeleteContact

                // quick navigation menu
                UiEvent.QuickNavigationMenuClicked -> Wish.ShowQuickNavigationMenu
                // The quick navigation menu also has a show and hide pair.
                UiEvent.QuickNavigationMenuCanceled -> Wish.HideQuickNavigationMenu
                UiEvent.InteractionsClicked -> Wish.ShowInteractions
                // Data fields open the same contact info Wish as the contact info card.
                UiEvent.DataFieldsClicked -> Wish.ShowContactInfo
                UiEvent.SocialProfilesClicked -> Wish.ShowSocialInfo
                UiEvent.BioClicked -> Wish.ShowBio
                // CompanyClicked passes no id, whereas EmploymentCompanyClicked in the contact
                // block passes a contactId.
                UiEvent.CompanyClicked -> Wish.ShowCompany
                UiEvent.CompanyInfoClicked -> Wish.ShowCompanyInfo
                UiEvent.FilesClicked -> Wish.ShowFiles
                // The WorkflowsClicked branch carries no workflow, while WorkflowFieldsClicked
                // below passes the selected workflow.
                UiEvent.WorkflowsClicked -> Wish.ShowWorkflows
                is UiEvent.WorkflowFieldsClicked -> Wish.ShowWorkflowFields(uiEvent.workflow)

                // workflow
                UiEvent.AddToWorkflowClicked -> Wish.ShowWorkflowPipelines
                is UiEvent.WorkflowPipelineSelected -> Wish.SelectWorkflowPipeline(uiEvent.pipeline)
                // Closes the pipeline list built in setup from pipelines not yet active and
                // available.
                UiEvent.WorkflowPipelinesHidden -> Wish.HideWorkflowPipelines

                // pipeline stages
                is UiEvent.ChangePipelineStageClicked -> Wish.ShowPipelineStages(uiEvent.pipeline)
                is UiEvent.PipelineStageChanged -> Wish.ChangePipelineStage(uiEvent.stage)
                is UiEvent.ConvertWorkflowToDealClicked -> Wish.ConvertWorkflowToDeal(uiEvent.stage)
                // Removal from a workflow is split into a request, a confirmation and a
                // cancellation, each mapped to its own Wish.
                UiEvent.RemoveFromWorkflowClicked -> Wish.RemoveContactFromWorkflow
                UiEvent.RemovingFromWorkflowConfirmed -> Wish.ConfirmRemovingFromWorkflow
                UiEvent.RemovingFromWorkflowCanceled -> Wish.CancelRemovingFromWorkflow
                // Hiding stages and hiding lost reasons are separate Wishes, matching the separate
                // visibility flags in the ViewModel.
                UiEvent.PipelineStagesHidden -> Wish.HidePipelineStages
                is UiEvent.PipelineLostReasonChosen -> Wish.ChoosePipelineLostReason(uiEvent.lostReason)
                // A lost reason is either chosen through PipelineLostReasonChosen above or
                // dismissed here.
                UiEvent.PipelineLostReasonsHidden -> Wish.HidePipelineLostReasons

                // lead meta values
                is UiEvent.LeadSourceChanged -> Wish.ChangeLeadSource(uiEvent.metaValue)
                // Each of the four lead fields has its own change, show and hide events. Showing a
                // field's values is a request here, and its visibility flag comes back through
                // state.
                UiEvent.LeadSourceValuesShown -> Wish.ShowLeadSourceValues
                UiEvent.LeadSourceValuesHidden -> Wish.HideLeadSourceValues
                is UiEvent.LeadStatusChanged -> Wish.ChangeLeadStatus(uiEvent.metaValue)
                // Lead status follows the same change, show and hide pattern.
                UiEvent.LeadStatusValuesShown -> Wish.ShowLeadStatusValues
                UiEvent.LeadStatusValuesHidden -> Wish.HideLeadStatusValues
                is UiEvent.LeadTypeChanged -> Wish.ChangeLeadType(uiEvent.metaValue)
                // Lead type follows the same change, show and hide pattern.
                UiEvent.LeadTypeValuesShown -> Wish.ShowLeadTypeValues
                UiEvent.LeadTypeValuesHidden -> Wish.HideLeadTypeValues
                is UiEvent.LeadRatingChanged -> Wish.ChangeLeadRating(uiEvent.metaValue)
                // Lead rating follows the same change, show and hide pattern.
                UiEvent.LeadRatingValuesShown -> Wish.ShowLeadRatingValues
                UiEvent.LeadRatingValuesHidden -> Wish.HideLeadRatingValues

                // activity
                is UiEvent.ActivityOptionsMenuClicked -> Wish.ShowActivityOptionsMenu(uiEvent.activityId, uiEvent.nestedActivityId, uiEvent.activityType)
                is UiEvent.ShowActivityClicked -> Wish.ShowActivity(uiEvent.activityId, uiEvent.nestedActivityId, uiEvent.activityType)
                // The options-menu event that opens this block passes the activity ids. These
                // follow-up events carry no activity or message id of their own.
                UiEvent.ActivityOptionsMenuCanceled -> Wish.HideActivityOptionsMenu
                UiEvent.EditActivityClicked -> Wish.EditActivity
                UiEvent.DeleteActivityClicked -> Wish.DeleteActivity
                // Activity deletion arrives as a request followed by a separate confirmation or
                // cancellation.
                UiEvent.ActivityRemovingConfirmed -> Wish.ConfirmActivityRemoving
                UiEvent.ActivityRemovingCanceled -> Wish.CancelActivityRemoving
                // The reply, reply all and forward actions take no message id from the view,
                // unlike the matching News that the coordinator receives.
                UiEvent.ReplyClicked -> Wish.ReplyToMessage
                UiEvent.ReplyAllClicked -> Wish.ReplyAllToMessage
                UiEvent.ForwardClicked -> Wish.ForwardMessage
                // Creating a task from a message maps to its own Wish, apart from AddTask in the
                // quick actions panel.
                UiEvent.CreateTaskClicked -> Wish.CreateTaskFromMessage
                is UiEvent.CompleteActivityClicked -> Wish.CompleteActivity(uiEvent.activityId, uiEvent.nestedActivityId, uiEvent.activityType, uiEvent.completedTime)
                is UiEvent.UnCompleteActivityClicked -> Wish.UnCompleteActivity(uiEvent.activityId, uiEvent.nestedActivityId, uiEvent.activityType, uiEvent.completedTime)
                is UiEvent.MarkAsImportantActivityClicked -> Wish.MarkAsImportantActivity(uiEvent.activityId, uiEvent.nestedActivityId, uiEvent.activityType)
                is UiEvent.UnMarkAsImportantActivityClicked -> Wish.UnMarkAsImportantActivity(uiEvent.activityId, uiEvent.nestedActivityId, uiEvent.activityType)
                is UiEvent.EmailClicked -> Wish.SendEmail(uiEvent.email)
                is UiEvent.PhoneNumberClicked -> Wish.CallPhoneNumber(uiEvent.phoneNumber)
                is UiEvent.LocationClicked -> Wish.ShowLocation(uiEvent.location)

                // contact
                is UiEvent.EmploymentCompanyClicked -> Wish.ShowEmploymentCompany(uiEvent.contactId)
                // Confirms the removal requested by DeleteContactClicked.
                UiEvent.ContactRemovingConfirmed -> Wish.ConfirmContactRemoving
                UiEvent.ContactRemovingCanceled -> Wish.CancelContactRemoving
                is UiEvent.ContactDuplicateClicked -> Wish.ChooseContactDuplicate(uiEvent.contact, uiEvent.isSelected)
                // Skipping and merging duplicates act on the selection built from
                // ContactDuplicateClicked events.
                UiEvent.SkipMergingDuplicatesClicked -> Wish.SkipMergingDuplicates
                UiEvent.MergeDuplicateClicked -> Wish.MergeContactDuplicates
                // Dismisses the message whose visibility comes from noAssignedEmailsMessageVisible
                // in state.
                UiEvent.NoAssignedEmailsMessageCanceled -> Wish.CancelNoAssignedEmailsMessage
            }
        })
    }
}
