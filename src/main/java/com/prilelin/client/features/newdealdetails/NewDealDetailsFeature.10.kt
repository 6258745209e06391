package com.prilelin.client.features.newdealdetails

import android.net.Uri
import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.PrivacyEntity
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity

// This file shows part of the NewDealDetailsFeature class: the Reducer that folds each Effect into the next State.
// Members declared in other parts and used here:
//   abstract class Effect
//   class State
//   class News
//   val dealId: String
//   val name: String
//   val description: String
//   val actualCloseDate: String
//   val pipelineId: String
//   val amount: String
//   val deal: NewDealEntity
//   val relatedContacts: List<RelatedContactEntity>
//   val tags: List<TagEntity>
//   val privacy: PrivacyType
//   val isFinal: Boolean
//   val fields: List<NewDealPipelineTabEntity>
class NewDealDetailsFeature(
    private val getDealDetailsInteractor: GetNewDealDetailsSingleInteractor,
    private val getUserListSingleInteractor: GetUserListSingleInteractor,
    private val getCalendarListSingleInteractor: GetCalendarListSingleInteractor,
    private val getPipelineListSingleInteractor: GetPipelineListSingleInteractor,
    private val getDealPipelineFieldsInteractor: GetNewDealPipelineFieldsSingleInteractor,
    private val saveDealSingleInteractor: SaveNewDealSingleInteractor,
    private val removeDealInteractor: RemoveNewDealCompletableInteractor,
    private val getActivityTypesSingleInteractor: GetActivityTypesSingleInteractor,
    private val getOverdueActivitiesInteractor: GetOverdueActivitiesInteractor,
    private val getPendingProceedingsInteractor: GetPendingProceedingsInteractor,
    private val getPastProceedingsInteractor: GetPastProceedingsInteractor,
    private val getDealChangesInteractor: GetDealChangesInteractor,
    private val addTagsToEntityCompletableInteractorFactory: AddTagsToEntityCompletableInteractor.Factory,
    private val removeTagsFromEntityCompletableInteractorFactory: RemoveTagsFromEntityCompletableInteractor.Factory,
    private val activityAttachFileCompletableInteractor: ActivityAttachFileCompletableInteractor,
    initialState: State
) : BaseFeature<Wish, Wish, Effect, State, News>(
    initialState = initialState,
    bootstrapper = BootstrapperImpl(),
    wishToAction = { it },
    actor = ActorImpl(
        getDealDetailsInteractor = getDealDetailsInteractor,
        getUserListSingleInteractor = getUserListSingleInteractor,
        getCalendarListSingleInteractor = getCalendarListSingleInteractor,
        getPipelineListSingleInteractor = getPipelineListSingleInteractor,
        getDealPipelineFieldsInteractor = getDealPipelineFieldsInteractor,
        saveDealSingleInteractor = saveDealSingleInteractor,
        removeDealInteractor = removeDealInteractor,
        getActivityTypesSingleInteractor = getActivityTypesSingleInteractor,
        getOverdueActivitiesInteractor = getOverdueActivitiesInteractor,
        getPendingProceedingsInteractor = getPendingProceedingsInteractor,
        getPastProceedingsInteractor = getPastProceedingsInteractor,
        getDealChangesInteractor = getDealChangesInteractor,
        addTagsToEntityCompletableInteractorFactory = addTagsToEntityCompletableInteractorFactory,
        removeTagsFromEntityCompletableInteractorFactory = removeTagsFromEntityCompletableInteractorFactory,
        activityAttachFileCompletableInteractor = activityAttachFileCompletableInteractor
    ),
    reducer = Reducer,
    newsPublisher = NewsPublisherImpl(),
) {

    // wishToAction is the identity, so each Wish reaches the actor unchanged as its action.
    sealed class Wish {
        object Load : Wish()
        data class UpdateName(val name: String) : Wish()
        data class UpdateDescription(val description: String) : Wish()
        data class UpdateActualCloseDate(val value: String) : Wish()
        data class UpdatePipeline(val pipelineId: String) : Wish()
        data class UpdateProbability(val probability: Int) : Wish()
        data class UpdateAmount(val value: String) : Wish()
        data class UpdateRelatedContacts(val contacts: List<SimpleContactEntity>) : Wish()
        data class RemoveRelatedContact(val contact: RelatedContactEntity) : Wish()
        data class OpenContactDetails(val contactId: String, val isPerson: Boolean) : Wish()
        data class UpdateTags(val tags: List<TagEntity>) : Wish()
        data class RemoveTag(val tag: TagEntity) : Wish()
        data class UpdateStageTransitions(val id: String) : Wish()
        data class UpdatePipelineStage(val guid: String, val name: String) : Wish()
        data class UpdateTeamAssignee(val item: UserEntity?) : Wish()
        data class UpdateTeamTransfer(val item: UserEntity?) : Wish()
        data class ChangeDealActivityContactsState(val isExpanded: Boolean) : Wish()
        data class OpenActivityFormTab(val index: Int) : Wish()
        object NavigateBack : Wish()
        object ClearErrors : Wish()
        object Remove : Wish()
        data class UpdateDealFields(val tabs: List<Tab>) : Wish()
        data class OpenDealFieldValues(val fieldId: String, val values: List<FieldValue>) : Wish()
        object CloseDealFieldValues : Wish()
        data class OpenUserSelect(val fieldId: String) : Wish()
        object CloseUserSelect : Wish()
        object OpenPrivacyTypeSelect : Wish()
        object ClosePrivacyTypeSelect : Wish()
        data class UpdatePrivacyType(val privacyType: PrivacyType) : Wish()
        object OpenTeamAssignSelect : Wish()
        object CloseTeamAssignSelect : Wish()
        object OpenTeamTransferSelect : Wish()
        object CloseTeamTransferSelect : Wish()
        object OpenPipelineSelect : Wish()
        object ClosePipelineSelect : Wish()
        object OpenStageTransitionSelect : Wish()
        object CloseStageTransitionSelect : Wish()
        object OpenProbabilitySelect : Wish()
        object CloseProbabilitySelect : Wish()
        object OpenWonReasonEditor : Wish()
        data class EditWonReason(val reason: String) : Wish()
        object CloseWonReasonEditor : Wish()
        object OpenLossReasonEditor : Wish()
        data class EditLossReason(val reason: String) : Wish()
        object CloseLossReasonEditor : Wish()
        object OpenAssignMoreUsers : Wish()
        object CloseAssignMoreUsers : Wish()
        object OpenTransferMoreUsers : Wish()
        object CloseTransferMoreUsers : Wish()
        object OpenMoreRelatedContacts : Wish()
        object CloseMoreRelatedContacts : Wish()
        data class OpenScheduleActivity(val activityType: ActivityType) : Wish()
        object OpenLogActivityMenu : Wish()
        object CloseLogActivityMenu : Wish()
        object CloseScheduleActivityTypeMenu : Wish()
        object CloseActivityFormActivityTypeMenu : Wish()
        object CloseActivityFormOwnerMenu : Wish()
        /**
         * nestedActivityId is nullable; it is passed into the state as selectedNestedActivity.
         */
        data class OpenActivityOptionMenu(val activityId: String, val nestedActivityId: String?) : Wish()
        object CloseActivityOptionMenu : Wish()
        object CloseActivityRemoveConfirmation : Wish()
        object ConfirmActivityRemove : Wish()
        data class OpenFile(val fileId: String) : Wish()
        object RefreshActivities : Wish()
        data class ChooseFile(val uuid: String, val name: String, val mimeType: String, val uri: Uri, val isPhoto: Boolean) : Wish()
        object CloseFileAttachedMessage : Wish()
        object RemoveFile : Wish()
        /**
         * tab selects which activity list gets the next page.
         */
        data class LoadMore(val tab: Int) : Wish()
        data class TabSelected(val tab: Int) : Wish()
    }

    // Stateless, so one shared instance serves every feature. Each branch returns a copy of the
    // state, or the same state, and never mutates it.
    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect) = when (effect) {
            // Returns the same state instance, not a copy.
            Effect.NoEffect -> state
            // isLoading goes back to false only through ErrorOccurred, DealDataFieldsLoaded,
            // DealLoaded, FileAttachedMessageShown or DealDeleted.
            Effect.LoadingStarted -> state.copy(isLoading = true)
            is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
            is Effect.UsersLoaded -> state.copy(users = effect.users)
            is Effect.CalendarsLoaded -> state.copy(calendars = effect.calendars)
            is Effect.PipelinesLoaded -> state.copy(pipelines = effect.pipelines)
            is Effect.DealFieldsLoaded -> state.copy(fields = effect.fields, standardFields = effect.standardFields)
            is Effect.DealDataFieldsLoaded -> state.copy(dealFields = effect.fields, isLoading = false)
            is Effect.DealLoaded -> {
                // Replaces every editable field with the server's values, so any unsaved local
                // edits are dropped. It also ends the loading started by LoadingStarted.
                state.copy(
                    deal = effect.deal,
                    dealId = effect.deal.dealId,
                    name = effect.deal.name,
                    description = effect.deal.description,
                    privacy = effect.deal.privacy.privacyType,
                    pipelineId = effect.deal.stageTransitions.pipelineId,
                    lastStage = effect.deal.lastStage,
                    isFinal = effect.deal.isFinal,
                    isWon = effect.deal.isWon,
                    isLost = effect.deal.isLost,
                    lostReason = effect.deal.lostReason,
                    actualCloseDate = effect.deal.actualCloseDate,
                    probability = effect.deal.probabilityPercentsOrDefault,
                    amount = effect.deal.amount,
                    expectedClose = effect.deal.expectedClose,
                    actualClose = effect.deal.actualClose,
                    owner = effect.deal.owner,
                    relatedContacts = effect.deal.relatedContacts,
                    tags = effect.deal.tags,
                    isLoading = false
                )
            }
            is Effect.DealSaved -> {
                // Mirrors DealLoaded, except that isWon, isLost, lostReason, actualCloseDate and
                // isLoading keep their current values here.
                state.copy(
                    deal = effect.deal,
                    dealId = effect.deal.dealId,
                    name = effect.deal.name,
                    description = effect.deal.description,
                    privacy = effect.deal.privacy.privacyType,
                    pipelineId = effect.deal.stageTransitions.pipelineId,
                    lastStage = effect.deal.lastStage,
                    isFinal = effect.deal.isFinal,
                    probability = effect.deal.probabilityPercentsOrDefault,
                    amount = effect.deal.amount,
                    expectedClose = effect.deal.expectedClose,
                    actualClose = effect.deal.actualClose,
                    owner = effect.deal.owner,
                    relatedContacts = effect.deal.relatedContacts,
                    tags = effect.deal.tags
                )
            }
            is Effect.OverdueActivitiesShown -> state.copy(activities = effect.activities)
            is Effect.PendingProceedingsShown -> state.copy(pendingProceedings = effect.proceedings)
            is Effect.PastProceedingsShown -> state.copy(pastProceedings = effect.proceedings)
            is Effect.ChangeLogsLoaded -> state.copy(changeLogs = effect.changeLogs)
            is Effect.ActivityTypeLoaded -> state.copy(activityTypes = effect.types)
            is Effect.ActivityOptionsMenuShown -> state.copy(
                selectedActivity = effect.activityId,
                selectedNestedActivity = effect.nestedActivityId,
                selectedActivityType = effect.activityType,
                showActivityOptionMenu = effect.activityType != ActivityType.Message && effect.activityType != ActivityType.DealThread,
                showMessageOptionMenu = effect.activityType == ActivityType.Message || effect.activityType == ActivityType.DealThread,
                showActivityEditOption = effect.activityType != ActivityType.DealThread
            )
            is Effect.RelatedContactsChanged -> state.copy(relatedContacts = effect.contacts)
            is Effect.TagsChanged -> state.copy(tags = effect.tags)
            // Clears both menu flags because ActivityOptionsMenuShown opens only one of them,
            // depending on the activity type. selectedActivity, selectedNestedActivity and
            // selectedActivityType are left as they were.
            Effect.ActivityOptionsMenuHidden -> state.copy(showActivityOptionMenu = false, showMessageOptionMenu = false)
            Effect.ActivityRemovingConfirmationShown -> state.copy(showActivityRemoveConfirmation = true)
            Effect.ActivityRemovingConfirmationHidden -> state.copy(showActivityRemoveConfirmation = false)
            // Closes both activity menus at once, whichever of them was open.
            Effect.ActivityMenuHidden -> state.copy(showScheduleActivityTypeMenu = false, showLogActivityMenu = false)
            Effect.OptionsMenuShown -> state.copy(showOptionsMenu = true)
            Effect.OptionsMenuHidden -> state.copy(showOptionsMenu = false)
            // Opening the stages list closes the options menu, so only one of the two is visible
            // at a time.
            Effect.StagesShown -> state.copy(showOptionsMenu = false, showStages = true)
            Effect.StagesHidden -> state.copy(showStages = false)
            // Opening the won-reason editor hides the stages list it was opened from. The editor
            // is closed by WonReasonCanceled.
            Effect.WonReasonShown -> state.copy(showStages = false, showWonReason = true)
            Effect.WonReasonCanceled -> state.copy(showWonReason = false)
            // Same as the won path: the stages list is hidden while the loss-reason editor is
            // open.
            Effect.LostReasonShown -> state.copy(showStages = false, showLossReason = true)
            Effect.LostReasonCanceled -> state.copy(showLossReason = false)
            Effect.MoreRelatedContactsHidden -> state.copy(showMoreRelatedContacts = false)
            Effect.MoreRelatedContactsShown -> state.copy(showMoreRelatedContacts = true)
            Effect.ScheduleActivityMenuShown -> state.copy(showScheduleActivityTypeMenu = true)
            Effect.ScheduleActivityMenuHidden -> state.copy(showScheduleActivityTypeMenu = false)
            Effect.LogActivityMenuShown -> state.copy(showLogActivityMenu = true)
            Effect.LogActivityMenuHidden -> state.copy(showLogActivityMenu = false)
            is Effect.FieldsUpdated -> state.copy(
                dealFields = effect.fields,
                showDealFieldValues = false,
                showUsers = false
            )
            is Effect.FieldValuesShown -> state.copy(
                showDealFieldValues = true,
                selectedDealFieldId = effect.fieldId,
                dealFieldValues = effect.values
            )
            // Clears the selected field and its values, so the next FieldValuesShown never starts
            // from a stale list.
            Effect.FieldValuesHidden -> state.copy(
                showDealFieldValues = false,
                selectedDealFieldId = null,
                dealFieldValues = emptyList()
            )
            is Effect.UsersShown -> state.copy(
                selectedDealFieldId = effect.fieldId,
                showUsers = true
            )
            // selectedDealFieldId is shared with the field-values picker, so closing the user
            // picker also drops that picker's selection.
            Effect.UsersHidden -> state.copy(
                showUsers = false,
                selectedDealFieldId = null
            )
            // The privacy picker is closed either by PrivacyChanged after a choice or by
            // PrivacyTypesHidden.
            Effect.PrivacyTypesShown -> state.copy(showPrivacy = true)
            is Effect.PrivacyChanged -> state.copy(
                deal = state.deal?.copy(privacy = PrivacyEntity(effect.privacy)),
                privacy = effect.privacy,
                showPrivacy = false
            )
            Effect.PrivacyTypesHidden -> state.copy(showPrivacy = false)
            // The owner picker is closed either by OwnerChanged, which also writes the user into
            // the loaded deal, or by OwnersHidden.
            Effect.OwnersShown -> state.copy(showOwners = true)
            is Effect.OwnerChanged -> state.copy(
                owner = effect.user,
                deal = state.deal?.copy(owner = effect.user),
                showOwners = false
            )
            Effect.OwnersHidden -> state.copy(showOwners = false)
            is Effect.FileChosen -> state
            // Ends the loading state along with showing the message. The message stays until
            // FileAttachedMessageHidden arrives.
            Effect.FileAttachedMessageShown -> state.copy(showFileAttachedMessage = true, isLoading = false)
            Effect.FileAttachedMessageHidden -> state.copy(showFileAttachedMessage = false)
            // Removes only the error. isLoading and all other fields are unchanged.
            Effect.ClearErrors -> state.copy(error = null)
            // Deletion changes nothing in the deal fields; only the loading flag is cleared.
            Effect.DealDeleted -> state.copy(isLoading = false)
        }
    }
}
