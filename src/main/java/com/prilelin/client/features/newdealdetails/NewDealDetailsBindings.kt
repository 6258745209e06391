/*
 * Connects the deal details screen's feature to its view, to other screens through a shared event
 * bus, to navigation and to analytics. Shared events arriving under inEventId become feature
 * wishes. Feature news goes out three ways: as shared events under outEventId, as navigation
 * events for the coordinator, and as an analytics event when the deal loads. In setup, each
 * feature state is turned into one view model, including the ordered list of adapter items, and
 * each view UI event is turned into a wish. The init wiring runs at construction, while the view
 * bindings exist only once setup receives a view.
 */
package com.prilelin.client.features.newdealdetails

import androidx.lifecycle.LifecycleOwner

import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.common.sharedfeature.events.ChooseContactsSharedEvent
import com.prilelin.client.common.sharedfeature.events.ChooseTagsSharedEvent
import com.prilelin.client.common.sharedfeature.events.DeleteActivitySharedEvent
import com.prilelin.client.common.sharedfeature.events.DeleteContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateActivitySharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateCallSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateEventSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateInteractionsSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateMessageSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateNewDealFieldsSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateNewDealSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateNoteSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateRelatedContactNoteSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateTaskSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateThreadSharedEvent
import com.prilelin.client.domain.errors.DataLoadingError
import com.prilelin.client.domain.entities.name
import com.prilelin.client.domain.entities.description
import com.prilelin.client.domain.entities.amount
import com.prilelin.client.domain.entities.actualCloseDate
import com.prilelin.client.domain.entities.lostReason
import com.prilelin.client.domain.entities.isFinal
import com.prilelin.client.domain.entities.isWon
import com.prilelin.client.domain.entities.isLost

/**
 * feature is kept as a property because setup needs it; the other parameters are used only inside
 * init. inEventId is the id this screen listens on, and screens opened from here receive it as
 * their outEventId so their results reach this listener. outEventId is the id this screen posts
 * to; when it is null, nothing is posted to sharedFeature.
 */
internal class NewDealDetailsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: NewDealDetailsFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    outEventId: String?,
    analyticsSender: AnalyticsSender,
    coordinator: Coordinator
) : AndroidBindings<NewDealDetailsView>(lifecycleOwner) {

    /**
     * The shared-event listener is tied to lifecycleOwner and keyed by inEventId. Any activity
     * change (call, event, task, note, thread, message, delete, interactions) reloads only the
     * activity lists. A deal update carries the new deal and refreshes it in place, with no
     * reload. A contact update or delete reloads the whole deal. Picked contacts, tags and a
     * related-contact note are applied as changes.
     */
    init {
        // The first lambda parameter is ignored, and the wish is chosen only by the event's
        // runtime type. Any type not listed maps to null and is dropped below. A new shared event
        // type is therefore silently ignored until a branch is added here.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            val wish = when (event) {
                is UpdateActivitySharedEvent -> NewDealDetailsFeature.Wish.LoadActivities
                is UpdateCallSharedEvent -> NewDealDetailsFeature.Wish.LoadActivities
                is UpdateEventSharedEvent -> NewDealDetailsFeature.Wish.LoadActivities
                is UpdateTaskSharedEvent -> NewDealDetailsFeature.Wish.LoadActivities
                is UpdateNoteSharedEvent -> NewDealDetailsFeature.Wish.LoadActivities
                is UpdateThreadSharedEvent -> NewDealDetailsFeature.Wish.LoadActivities
                is UpdateMessageSharedEvent -> NewDealDetailsFeature.Wish.LoadActivities
                is DeleteActivitySharedEvent -> NewDealDetailsFeature.Wish.LoadActivities
                is UpdateInteractionsSharedEvent -> NewDealDetailsFeature.Wish.LoadActivities

                is UpdateNewDealSharedEvent -> NewDealDetailsFeature.Wish.RefreshDeal(deal = event.deal)
                is DeleteContactSharedEvent -> NewDealDetailsFeature.Wish.LoadDeal
                is UpdateContactSharedEvent -> NewDealDetailsFeature.Wish.LoadDeal
                is UpdateNewDealFieldsSharedEvent -> NewDealDetailsFeature.Wish.LoadDealFields
                is ChooseContactsSharedEvent ->
                    NewDealDetailsFeature.Wish.ChangeRelatedContacts(
                        contacts = event.contacts
                    )
                is ChooseTagsSharedEvent -> NewDealDetailsFeature.Wish.ChangeTags(tags = event.tags)
                is UpdateRelatedContactNoteSharedEvent ->
                    NewDealDetailsFeature.Wish.ChangeRelatedContactNote(
                        contact = event.contact,
                        note = event.note
                    )
                else -> null
            }
            // The safe call skips accept for unmatched events, so the feature never receives a
            // null wish.
            wish?.let { feature.accept(it) }
        }
        // Only DealLoaded, DealSaved and DealDeleted are forwarded, and only when outEventId is
        // non-null. For every other case the mapping returns null and nothing is posted. Both
        // DealLoaded and DealSaved post UpdateNewDealSharedEvent with the deal from the news, so
        // the listener on outEventId gets the current deal after a load as well as after a save.
        binder bind (feature.news to sharedFeature using {
            when (it) {
                is NewDealDetailsFeature.News.DealLoaded -> outEventId?.let { id -> UpdateNewDealSharedEvent(eventId = id, deal = it.deal) }
                is NewDealDetailsFeature.News.DealSaved -> outEventId?.let { id -> UpdateNewDealSharedEvent(eventId = id, deal = it.deal) }
                // DealDeleted is matched by equality without is, as an object. It is posted as a
                // DeleteActivitySharedEvent, which carries no deal, only the id.
                NewDealDetailsFeature.News.DealDeleted -> outEventId?.let { id -> DeleteActivitySharedEvent(eventId = id) }
                else -> null
            }
        })
        // Only news types listed below navigate; the rest, such as DealLoaded and DealSaved, map
        // to null and produce no navigation.
        binder bind (feature.news to coordinator using {
            // Most branches pass inEventId as the opened screen's outEventId, so that screen's
            // result comes back to the listener above and triggers the matching reload or change
            // wish. EditClicked also passes this screen's outEventId as the editor's inEventId,
            // swapping the pair. ChangeLogClicked and SendEmailClicked pass no event id, so
            // nothing returns from them through the listener.
            when (it) {
                // DealDeleted also navigates back, so after a deletion the screen closes. The same
                // news has already been mapped in the binding above to a DeleteActivitySharedEvent
                // for outEventId.
                NewDealDetailsFeature.News.DealDeleted, NewDealDetailsFeature.News.BackClicked -> NewDealDetailsNavigationEvent.BackClicked
                is NewDealDetailsFeature.News.EditClicked -> NewDealDetailsNavigationEvent.EditClicked(
                    activityId = it.activityId,
                    outEventId = inEventId,
                    inEventId = outEventId
                )
                is NewDealDetailsFeature.News.ShowContactClicked -> NewDealDetailsNavigationEvent.ShowContactClicked(
                    contactId = it.contactId,
                    outEventId = inEventId
                )
                is NewDealDetailsFeature.News.AddNoteClicked -> NewDealDetailsNavigationEvent.AddNoteClicked(
                    deal = it.deal,
                    outEventId = inEventId
                )
                is NewDealDetailsFeature.News.AddTaskClicked -> NewDealDetailsNavigationEvent.AddTaskClicked(
                    deal = it.deal,
                    isCompleted = it.isCompleted,
                    description = it.description,
                    outEventId = inEventId
                )
                is NewDealDetailsFeature.News.AddEventClicked -> NewDealDetailsNavigationEvent.AddEventClicked(
                    deal = it.deal,
                    outEventId = inEventId
                )
                is NewDealDetailsFeature.News.AddCustomActivityClicked -> NewDealDetailsNavigationEvent.AddCustomActivityClicked(
                    deal = it.deal,
                    typeId = it.typeId,
                    isCompleted = it.isCompleted,
                    outEventId = inEventId
                )
                is NewDealDetailsFeature.News.AddCallClicked -> NewDealDetailsNavigationEvent.AddCallClicked(
                    deal = it.deal,
                    phoneNumber = it.phoneNumber,
                    outEventId = inEventId
                )
                is NewDealDetailsFeature.News.AddMessageClicked -> NewDealDetailsNavigationEvent.AddMessageClicked(
                    deal = it.deal,
                    outEventId = inEventId
                )
                is NewDealDetailsFeature.News.ShowActivityClicked -> NewDealDetailsNavigationEvent.ShowActivityClicked(
                    activityId = it.activityId,
                    nestedActivityId = it.nestedActivityId,
                    activityType = it.activityType,
                    deal = it.deal,
                    note = it.note,
                    outEventId = inEventId
                )
                is NewDealDetailsFeature.News.EditActivityClicked -> NewDealDetailsNavigationEvent.EditActivityClicked(
                    activityId = it.activityId,
                    nestedActivityId = it.nestedActivityId,
                    activityType = it.activityType,
                    deal = it.deal,
                    note = it.note,
                    outEventId = inEventId
                )
                is NewDealDetailsFeature.News.EditTagsClicked -> NewDealDetailsNavigationEvent.EditTagsClicked(
                    dealId = it.dealId,
                    tags = it.tags,
                    outEventId = inEventId
                )
                is NewDealDetailsFeature.News.InteractionsClicked -> NewDealDetailsNavigationEvent.InteractionsClicked(
                    deal = it.deal,
                    outEventId = inEventId
                )
                is NewDealDetailsFeature.News.DataFieldsClicked -> NewDealDetailsNavigationEvent.DataFieldsClicked(
                    activityId = it.activityId,
                    outEventId = inEventId
                )
                is NewDealDetailsFeature.News.ShowRelatedContactNoteClicked -> NewDealDetailsNavigationEvent.ShowRelatedContactNoteClicked(
                    contact = it.contact,
                    outEventId = inEventId
                )
                is NewDealDetailsFeature.News.AddRelatedContactClicked -> NewDealDetailsNavigationEvent.AddRelatedContactClicked(
                    relatedContacts = it.relatedContacts,
                    outEventId = inEventId
                )
                is NewDealDetailsFeature.News.ChangeLogClicked ->
                    NewDealDetailsNavigationEvent.ChangeLogClicked(
                        activityId = it.activityId,
                        deal = it.deal
                    )
                is NewDealDetailsFeature.News.SendEmailClicked ->
                    NewDealDetailsNavigationEvent.SendEmailClicked(email = it.email)
                else -> null
            }
        })
        // Only DealLoaded is reported, as one ViewedDealDetails event per DealLoaded news, with
        // tabName given as a fixed literal; every other news maps to null and sends nothing.
        binder bind (feature.news to analyticsSender using { news ->
            when (news) {
                is NewDealDetailsFeature.News.DealLoaded ->
                    AnalyticsEvent.ViewedDealDetails(tabName = "")
                else -> null
            }
        })
    }

    /**
     * Both bindings here start only when a view is supplied. The shared-event, navigation and
     * analytics bindings in init do not depend on a view.
     */
    override fun setup(view: NewDealDetailsView) {
        // The whole ViewModel is rebuilt from each state emission. Null name, description,
        // expected and closed dates become text, probability and amount fall back to "0", and
        // lostReasons falls back to an empty list, so the view gets no null for these. Stage name
        // and stage date stay nullable. isLoadingError is true only for a DataLoadingError, while
        // error is passed through unchanged, so the view also sees other error types.
        binder bind (feature to view using {
            // Item order is fixed: info and related contacts always come first, and both receive
            // deal even when it is null. Next comes tags, only for a non-null deal with tags, then
            // fields, overdue, pending, past and change logs, each only when non-empty. The
            // empty-activities placeholder appears only when all three activity lists are empty,
            // so it never shows alongside an activity section. For example, no tags, two data
            // fields, one pending activity and nothing else gives four items: info, related
            // contacts, fields, pending.
            NewDealDetailsView.ViewModel(
                name = it.name ?: "",
                description = it.description ?: "",
                stageName = it.stage?.name,
                stageDate = it.stage?.created,
                probability = it.probability ?: "0",
                amount = it.amount ?: "0",
                expectedCloseDate = it.expectedCloseDate ?: "",
                closedDate = it.closedDate ?: "",
                assignedTo = it.assignedTo,
                items =
                listOf<HeterogeneousAdapter.Item>(
                    DealInfoItem(deal = it.deal, stageProgress = it.stageProgress),
                    DealRelatedContactsItem(deal = it.deal)
                ) + (it.deal?.takeIf { deal -> deal.tags.isNotEmpty() }?.let { deal -> listOf(DealTagsItem(deal = deal)) } ?: emptyList()) +
                        (if (it.dataFields.isNotEmpty()) listOf(DealFieldsItem(dataFields = it.dataFields, users = it.users)) else emptyList()) +
                        (if (it.overdueActivities.isNotEmpty()) listOf(
                            DealOverdueActivitiesItem(
                                deal = it.deal,
                                interactions = it.overdueActivities,
                                calendars = it.calendars
                            )
                        ) else emptyList()) +
                        (if (it.pendingProceedings.isNotEmpty()) listOf(
                            DealPendingActivitiesItem(
                                deal = it.deal,
                                interactions = it.pendingProceedings,
                                calendars = it.calendars
                            )
                        ) else emptyList()) +
                        (if (it.pastProceedings.isNotEmpty()) listOf(
                            DealPastActivitiesItem(
                                deal = it.deal,
                                interactions = it.pastProceedings,
                                calendars = it.calendars
                            )
                        ) else emptyList()) +
                        (if (it.overdueActivities.isEmpty() && it.pendingProceedings.isEmpty() && it.pastProceedings.isEmpty())
                            listOf(DealEmptyActivitiesItem(deal = it.deal)) else emptyList()) +
                        (if (it.changeLogs.isNotEmpty()) listOf(
                            DealChangeLogsItem(
                                deal = it.deal,
                                changeLogs = it.changeLogs,
                                users = it.users
                            )
                        ) else emptyList()),
                relatedContacts = it.visibleRelatedContacts,
                tags = it.tags,
                dataFields = it.dataFields,
                users = it.users,
                stages = it.stages,
                overdueActivities = it.overdueActivities,
                pendingProceedings = it.pendingProceedings,
                pastProceedings = it.pastProceedings,
                lostReasons = it.lostReasons ?: emptyList(),
                showMoreRelatedContactsVisible = it.showMoreRelatedContactsVisible,
                moreRelatedContactsShown = it.moreRelatedContactsShown,
                isFinal = it.isFinal,
                actualCloseDate = it.actualCloseDate,
                isWon = it.isWon,
                isLost = it.isLost,
                lostReason = it.lostReason,
                optionsMenuVisible = it.optionsMenuVisible,
                stagesVisible = it.stagesVisible,
                wonReasonVisible = it.wonReasonVisible,
                lostReasonVisible = it.lostReasonVisible,
                scheduleMenuVisible = it.scheduleMenuVisible,
                logMenuVisible = it.logMenuVisible,
                activityTypes = it.activityTypes,
                fileAttachedSuccessfulVisible = it.fileAttachedSuccessfulVisible,
                activityOptionsMenuVisible = it.activityOptionsMenuVisible,
                selectedActivityType = it.selectedActivityType,
                wantRemoveActivity = it.wantRemoveActivity,
                fieldValues = it.selectedFieldValues,
                fieldValuesVisible = it.fieldValuesVisible,
                usersVisible = it.usersVisible,
                privacyTypesVisible = it.privacyTypesVisible,
                ownersVisible = it.ownersVisible,
                isLoading = it.isLoading,
                isLoadingError = it.error is DataLoadingError,
                error = it.error
            )
        })
        // This when is the lambda's return value, so Kotlin requires it to be exhaustive. It has
        // no else branch, so a new UiEvent type fails to compile until it is mapped here.
        binder bind (view to feature using {
            when (it) {
                // A started view requests only the activity lists; this mapping does not ask the
                // feature to reload the deal itself.
                NewDealDetailsView.UiEvent.OnStarted -> NewDealDetailsFeature.Wish.LoadActivities
                // Back goes through the feature rather than straight to the coordinator.
                // Navigation happens only when the feature publishes the BackClicked news mapped
                // in init.
                NewDealDetailsView.UiEvent.BackClicked -> NewDealDetailsFeature.Wish.CloseScreen
                // The editor is opened only from the feature's EditClicked news, which init maps
                // with the swapped event ids.
                NewDealDetailsView.UiEvent.EditClicked -> NewDealDetailsFeature.Wish.EditDeal
                // Each picker or menu has a show wish and a hide wish. The matching visibility
                // flag in the view model, stagesVisible here, comes from feature state, so both
                // opening and closing must go through the feature.
                NewDealDetailsView.UiEvent.MoveToStageClicked -> NewDealDetailsFeature.Wish.ShowStages
                is NewDealDetailsView.UiEvent.StageSelected -> NewDealDetailsFeature.Wish.ChangeStage(it.stage)
                NewDealDetailsView.UiEvent.StagesHidden -> NewDealDetailsFeature.Wish.HideStages
                // Privacy follows the same show, change, hide sequence as stages, using
                // privacyTypesVisible from state.
                NewDealDetailsView.UiEvent.PrivacyClicked -> NewDealDetailsFeature.Wish.ShowPrivacyTypes
                is NewDealDetailsView.UiEvent.PrivacyChanged -> NewDealDetailsFeature.Wish.ChangePrivacy(it.privacy)
                NewDealDetailsView.UiEvent.PrivacyTypesHidden -> NewDealDetailsFeature.Wish.HidePrivacyTypes
                // Owners follow the same pattern, with ownersVisible from state and ChangeOwner
                // carrying the chosen user.
                NewDealDetailsView.UiEvent.OwnerClicked -> NewDealDetailsFeature.Wish.ShowOwners
                is NewDealDetailsView.UiEvent.OwnerChanged -> NewDealDetailsFeature.Wish.ChangeOwner(it.user)
                NewDealDetailsView.UiEvent.OwnersHidden -> NewDealDetailsFeature.Wish.HideOwners
                // Won and lost clicks are followed by separate reason events. A won save carries
                // amount, date and reason, while a lost save carries date, reason and notes.
                // wonReasonVisible and lostReasonVisible come from state.
                NewDealDetailsView.UiEvent.WonClicked -> NewDealDetailsFeature.Wish.WonDeal
                NewDealDetailsView.UiEvent.LostClicked -> NewDealDetailsFeature.Wish.LostDeal
                // Undo carries no data.
                NewDealDetailsView.UiEvent.UndoClicked -> NewDealDetailsFeature.Wish.UndoDeal
                // A resulting DealDeleted news both posts the shared delete event and navigates
                // back, as mapped in init.
                NewDealDetailsView.UiEvent.DeleteClicked -> NewDealDetailsFeature.Wish.DeleteDeal
                NewDealDetailsView.UiEvent.OptionsMenuClicked -> NewDealDetailsFeature.Wish.ShowOptionsMenu
                NewDealDetailsView.UiEvent.OptionsMenuCanceled -> NewDealDetailsFeature.Wish.HideOptionsMenu
                is NewDealDetailsView.UiEvent.ShowContactClicked -> NewDealDetailsFeature.Wish.ShowContact(it.contactId)
                // A single toggle event serves both directions. showMoreRelatedContactsVisible and
                // moreRelatedContactsShown come from state, and the view model's relatedContacts
                // is the state's visibleRelatedContacts, not the full list.
                NewDealDetailsView.UiEvent.ShowMoreLessRelatedContactsClicked -> NewDealDetailsFeature.Wish.ShowMoreLessRelatedContacts
                is NewDealDetailsView.UiEvent.WonReasonSaved -> NewDealDetailsFeature.Wish.SaveWonReason(it.amount, it.date, it.reason)
                // Skip and cancel go to distinct wishes so the feature can tell them apart;
                // merging them into one wish would lose that difference.
                NewDealDetailsView.UiEvent.WonReasonSkipped -> NewDealDetailsFeature.Wish.SkipWonReason
                NewDealDetailsView.UiEvent.WonReasonCanceled -> NewDealDetailsFeature.Wish.CancelWonReason
                is NewDealDetailsView.UiEvent.LostReasonSaved -> NewDealDetailsFeature.Wish.SaveLostReason(it.date, it.reason, it.notes)
                // Same skip/cancel split as for the won reason.
                NewDealDetailsView.UiEvent.LostReasonSkipped -> NewDealDetailsFeature.Wish.SkipLostReason
                NewDealDetailsView.UiEvent.LostReasonCanceled -> NewDealDetailsFeature.Wish.CancelLostReason
                // The Add wishes carry no deal. The deal and any extra values, such as
                // isCompleted, description or phoneNumber, appear only on the resulting news, so
                // the feature supplies them. Only AddCustomActivity takes typeId from the view.
                NewDealDetailsView.UiEvent.AddNoteClicked -> NewDealDetailsFeature.Wish.AddNote
                NewDealDetailsView.UiEvent.AddTaskClicked -> NewDealDetailsFeature.Wish.AddTask
                NewDealDetailsView.UiEvent.AddEventClicked -> NewDealDetailsFeature.Wish.AddEvent
                NewDealDetailsView.UiEvent.AddCallClicked -> NewDealDetailsFeature.Wish.AddCall
                is NewDealDetailsView.UiEvent.AddCustomActivityClicked -> NewDealDetailsFeature.Wish.AddCustomActivity(it.typeId)
                NewDealDetailsView.UiEvent.AddMessageClicked -> NewDealDetailsFeature.Wish.AddMessage
                is NewDealDetailsView.UiEvent.AttachFileClicked -> NewDealDetailsFeature.Wish.AttachFile(it.registryOwner)
                // The schedule and log menus each have a show and hide pair. scheduleMenuVisible,
                // logMenuVisible and activityTypes in the view model come from state.
                NewDealDetailsView.UiEvent.ScheduleActivityClicked -> NewDealDetailsFeature.Wish.ShowScheduleActivityMenu
                NewDealDetailsView.UiEvent.ScheduleActivityCanceled -> NewDealDetailsFeature.Wish.HideScheduleActivityMenu
                NewDealDetailsView.UiEvent.LogActivityClicked -> NewDealDetailsFeature.Wish.ShowLogActivityMenu
                NewDealDetailsView.UiEvent.LogActivityCanceled -> NewDealDetailsFeature.Wish.HideLogActivityMenu
                // Tags chosen on the screen opened by the EditTagsClicked news return through the
                // init listener as ChangeTags, because that screen is given inEventId.
                NewDealDetailsView.UiEvent.EditTagsClicked -> NewDealDetailsFeature.Wish.EditTags
                NewDealDetailsView.UiEvent.InteractionsClicked -> NewDealDetailsFeature.Wish.ShowInteractions
                NewDealDetailsView.UiEvent.DataFieldsClicked -> NewDealDetailsFeature.Wish.ShowDataFields
                // The change log screen is opened without an event id, so nothing from it comes
                // back through the listener.
                NewDealDetailsView.UiEvent.ChangeLogClicked -> NewDealDetailsFeature.Wish.ShowChangeLog
                is NewDealDetailsView.UiEvent.ShowRelatedContactNoteClicked ->
                    NewDealDetailsFeature.Wish.ShowRelatedContactNote(contact = it.contact)
                // Contacts picked on the screen opened from AddRelatedContactClicked return as
                // ChooseContactsSharedEvent and become ChangeRelatedContacts in init.
                NewDealDetailsView.UiEvent.AddRelatedContactClicked -> NewDealDetailsFeature.Wish.AddRelatedContact
                is NewDealDetailsView.UiEvent.RemoveRelatedContactClicked ->
                    NewDealDetailsFeature.Wish.RemoveRelatedContactNote(contact = it.contact)
                is NewDealDetailsView.UiEvent.ActivityOptionsMenuClicked -> NewDealDetailsFeature.Wish.ShowActivityOptionsMenu(
                    activityId = it.activityId,
                    nestedActivityId = it.nestedActivityId,
                    activityType = it.activityType
                )
                is NewDealDetailsView.UiEvent.ShowActivityClicked -> NewDealDetailsFeature.Wish.ShowActivity(
                    activityId = it.activityId,
                    nestedActivityId = it.nestedActivityId,
                    activityType = it.activityType
                )
                is NewDealDetailsView.UiEvent.CompleteActivityClicked -> NewDealDetailsFeature.Wish.CompleteActivity(
                    activityId = it.activityId,
                    nestedActivityId = it.nestedActivityId,
                    activityType = it.activityType,
                    completedTime = it.completedTime
                )
                is NewDealDetailsView.UiEvent.UnCompleteActivityClicked -> NewDealDetailsFeature.Wish.UnCompleteActivity(
                    activityId = it.activityId,
                    nestedActivityId = it.nestedActivityId,
                    activityType = it.activityType,
                    completedTime = it.completedTime
                )
                is NewDealDetailsView.UiEvent.MarkAsImportantActivityClicked -> NewDealDetailsFeature.Wish.MarkAsImportantActivity(
                    activityId = it.activityId,
                    nestedActivityId = it.nestedActivityId,
                    activityType = it.activityType
                )
                is NewDealDetailsView.UiEvent.UnMarkAsImportantActivityClicked -> NewDealDetailsFeature.Wish.UnMarkAsImportantActivity(
                    activityId = it.activityId,
                    nestedActivityId = it.nestedActivityId,
                    activityType = it.activityType
                )
                // Only ShowActivityOptionsMenu, above, passes activityId, nestedActivityId and
                // activityType from the view; activityOptionsMenuVisible and selectedActivityType
                // come from state.
                NewDealDetailsView.UiEvent.ActivityOptionsMenuCanceled -> NewDealDetailsFeature.Wish.HideActivityOptionsMenu
                // EditActivity and DeleteActivity carry no ids, so this mapping gives them no
                // activity of their own.
                NewDealDetailsView.UiEvent.EditActivityClicked -> NewDealDetailsFeature.Wish.EditActivity
                NewDealDetailsView.UiEvent.DeleteActivityClicked -> NewDealDetailsFeature.Wish.DeleteActivity
                // Deleting an activity is two steps: DeleteActivity first, then a confirm or
                // cancel. wantRemoveActivity in the view model comes from state.
                NewDealDetailsView.UiEvent.ActivityRemovingConfirmed -> NewDealDetailsFeature.Wish.ConfirmActivityRemoving
                NewDealDetailsView.UiEvent.ActivityRemovingCanceled -> NewDealDetailsFeature.Wish.CancelActivityRemoving
                is NewDealDetailsView.UiEvent.TextFieldChanged -> NewDealDetailsFeature.Wish.ChangeTextField(it.fieldId, it.value)
                is NewDealDetailsView.UiEvent.ShowFieldValuesClicked -> NewDealDetailsFeature.Wish.ShowFieldValues(it.fieldId)
                is NewDealDetailsView.UiEvent.FieldValueChanged ->
                    NewDealDetailsFeature.Wish.ChangeFieldValue(value = it.value)
                // Choice fields are edited in steps. ShowFieldValues carries fieldId, while
                // ChangeFieldValue carries only the value, and the shown options arrive as
                // fieldValues from the state's selectedFieldValues. Text fields send fieldId and
                // value together in one event.
                NewDealDetailsView.UiEvent.HideFieldValuesClicked -> NewDealDetailsFeature.Wish.HideFieldValues
                is NewDealDetailsView.UiEvent.ChooseUserClicked -> NewDealDetailsFeature.Wish.ShowUsers(it.fieldId)
                is NewDealDetailsView.UiEvent.UserFieldValueChanged -> NewDealDetailsFeature.Wish.ChangeUserFieldValue(it.value)
                // User fields follow the same steps: ShowUsers takes the fieldId, then
                // ChangeUserFieldValue takes only the value. An email click becomes SendEmail, and
                // its SendEmailClicked news navigates with only the email.
                NewDealDetailsView.UiEvent.ChooseUserCanceled -> NewDealDetailsFeature.Wish.HideUsers
                is NewDealDetailsView.UiEvent.EmailClicked -> NewDealDetailsFeature.Wish.SendEmail(it.email)
            }
        })
    }
}
