/*
 * Runs the contact profile screen on MVICore's ActorReducerFeature with no bootstrapper, so
 * nothing loads until the view sends OpenScreen. The Actor turns each Wish into a stream of
 * Effects built from the UseCases bundle and RxPermission. The Reducer folds those Effects into
 * State, mostly through the Panel flags, and the NewsPublisher reads each wish, effect and
 * resulting State to emit News, chiefly navigation after MenusHidden has closed the menus. Some
 * wishes depend on state set earlier: stage changes and workflow removal need the selectedPipeline
 * stored by ShowPipelineStages, and activity edits and deletes need the selection stored by
 * ShowActivityOptionsMenu.
 */
package com.prilelin.client.features.contact

import android.Manifest
import androidx.activity.result.ActivityResultRegistryOwner
import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.ActivityTypeEntity
import com.prilelin.client.domain.entities.CalendarEntity
import com.prilelin.client.domain.entities.ContactCompanyEntity
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactsMetaDataEntity
import com.prilelin.client.domain.entities.ContactsMetaValueEntity
import com.prilelin.client.domain.entities.ContactsPipelineEntity
import com.prilelin.client.domain.entities.DossierEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.PipelineLostReasonEntity
import com.prilelin.client.domain.entities.PrivacyEntity
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.ProceedingEntity
import com.prilelin.client.domain.entities.RemindPeriodType
import com.prilelin.client.domain.entities.ReminderEntity
import com.prilelin.client.domain.entities.SmartSummaryEntity
import com.prilelin.client.domain.entities.SmartSummaryType
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.SocialProfileEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.entities.WorkflowPipelineEntity
import com.prilelin.client.domain.entities.WorkflowStageEntity
import com.prilelin.client.domain.errors.CallPhonePermissionRequiredError
import com.prilelin.client.domain.errors.MaxItemCountSelectedError
import com.prilelin.client.domain.usecases.AcceptSocialProfilesUseCase
import com.prilelin.client.domain.usecases.CallPhoneNumberUseCase
import com.prilelin.client.domain.usecases.ChooseFileUseCase
import com.prilelin.client.domain.usecases.ChooseImageFileUseCase
import com.prilelin.client.domain.usecases.DeclineSocialProfileUseCase
import com.prilelin.client.domain.usecases.DeclineSocialProfilesUseCase
import com.prilelin.client.domain.usecases.DeleteActivityUseCase
import com.prilelin.client.domain.usecases.DeleteContactUseCase
import com.prilelin.client.domain.usecases.DeleteWorkflowLeadUseCase
import com.prilelin.client.domain.usecases.ExitWorkflowLeadSuccessfulUseCase
import com.prilelin.client.domain.usecases.ExitWorkflowLeadUnsuccessfulUseCase
import com.prilelin.client.domain.usecases.FindContactDuplicatesUseCase
import com.prilelin.client.domain.usecases.GetAllUsersUseCase
import com.prilelin.client.domain.usecases.GetCalendarsUseCase
import com.prilelin.client.domain.usecases.GetContactOverdueActivitiesUseCase
import com.prilelin.client.domain.usecases.GetContactPastProceedingsUseCase
import com.prilelin.client.domain.usecases.GetContactPendingProceedingsUseCase
import com.prilelin.client.domain.usecases.GetContactPipelinesUseCase
import com.prilelin.client.domain.usecases.GetContactSummaryUseCase
import com.prilelin.client.domain.usecases.GetContactUseCase
import com.prilelin.client.domain.usecases.GetContactsMetadataUseCase
import com.prilelin.client.domain.usecases.GetContactsPipelinesUseCase
import com.prilelin.client.domain.usecases.GetCustomActivityTypesUseCase
import com.prilelin.client.domain.usecases.GetDealFieldsUseCase
import com.prilelin.client.domain.usecases.GetSuggestedSocialProfilesUseCase
import com.prilelin.client.domain.usecases.MergeContactDuplicatesUseCase
import com.prilelin.client.domain.usecases.RemoveContactAvatarUseCase
import com.prilelin.client.domain.usecases.RemoveContactReminderUseCase
import com.prilelin.client.domain.usecases.ResetContactReminderUseCase
import com.prilelin.client.domain.usecases.SaveContactToPhoneBookUseCase
import com.prilelin.client.domain.usecases.SetLastViewedContactUseCase
import com.prilelin.client.domain.usecases.ShareContactUseCase
import com.prilelin.client.domain.usecases.ShowFacebookMessengerUseCase
import com.prilelin.client.domain.usecases.ShowLocationUseCase
import com.prilelin.client.domain.usecases.ShowTwitterUseCase
import com.prilelin.client.domain.usecases.UpdateActivityCompletionUseCase
import com.prilelin.client.domain.usecases.UpdateActivityImportanceUseCase
import com.prilelin.client.domain.usecases.UpdateContactAvatarUseCase
import com.prilelin.client.domain.usecases.UpdateContactImportanceUseCase
import com.prilelin.client.domain.usecases.UpdateContactLeadFieldsUseCase
import com.prilelin.client.domain.usecases.UpdateContactOwnerUseCase
import com.prilelin.client.domain.usecases.UpdateContactPrivacyUseCase
import com.prilelin.client.domain.usecases.UpdateContactReminderUseCase
import com.prilelin.client.domain.usecases.UpdateWorkflowLeadStageUseCase
import com.prilelin.client.domain.usecases.UploadContactFileUseCase
import com.prilelin.client.domain.usecases.UploadFileUseCase
import com.prilelin.client.features.contact.ContactFeature.Effect
import com.prilelin.client.features.contact.ContactFeature.News
import com.prilelin.client.features.contact.ContactFeature.State
import com.prilelin.client.features.contact.ContactFeature.Wish
import com.vanniktech.rxpermission.RxPermission
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The contact profile: loads the contact with everything its cards show (summary, workflows,
 * timeline, suggested profiles, lead values, users) and carries out what the profile offers.
 */
class ContactFeature(
    state: State,
    getAllUsersUseCase: GetAllUsersUseCase,
    getContactsMetadataUseCase: GetContactsMetadataUseCase,
    getContactUseCase: GetContactUseCase,
    getContactSummaryUseCase: GetContactSummaryUseCase,
    getContactPipelinesUseCase: GetContactPipelinesUseCase,
    getContactsPipelinesUseCase: GetContactsPipelinesUseCase,
    findContactDuplicatesUseCase: FindContactDuplicatesUseCase,
    mergeContactDuplicatesUseCase: MergeContactDuplicatesUseCase,
    updateWorkflowLeadStageUseCase: UpdateWorkflowLeadStageUseCase,
    exitWorkflowLeadSuccessfulUseCase: ExitWorkflowLeadSuccessfulUseCase,
    exitWorkflowLeadUnsuccessfulUseCase: ExitWorkflowLeadUnsuccessfulUseCase,
    deleteWorkflowLeadUseCase: DeleteWorkflowLeadUseCase,
    getCalendarsUseCase: GetCalendarsUseCase,
    getDealFieldsUseCase: GetDealFieldsUseCase,
    getContactOverdueActivitiesUseCase: GetContactOverdueActivitiesUseCase,
    getContactPendingProceedingsUseCase: GetContactPendingProceedingsUseCase,
    getContactPastProceedingsUseCase: GetContactPastProceedingsUseCase,
    getSuggestedSocialProfilesUseCase: GetSuggestedSocialProfilesUseCase,
    declineSocialProfilesUseCase: DeclineSocialProfilesUseCase,
    declineSocialProfileUseCase: DeclineSocialProfileUseCase,
    acceptSocialProfilesUseCase: AcceptSocialProfilesUseCase,
    updateContactPrivacyUseCase: UpdateContactPrivacyUseCase,
    updateContactReminderUseCase: UpdateContactReminderUseCase,
    resetContactReminderUseCase: ResetContactReminderUseCase,
    removeContactReminderUseCase: RemoveContactReminderUseCase,
    updateContactOwnerUseCase: UpdateContactOwnerUseCase,
    updateContactImportanceUseCase: UpdateContactImportanceUseCase,
    updateContactLeadFieldsUseCase: UpdateContactLeadFieldsUseCase,
    setLastViewedContactUseCase: SetLastViewedContactUseCase,
    saveContactToPhoneBookUseCase: SaveContactToPhoneBookUseCase,
    shareContactUseCase: ShareContactUseCase,
    deleteContactUseCase: DeleteContactUseCase,
    getCustomActivityTypesUseCase: GetCustomActivityTypesUseCase,
    deleteActivityUseCase: DeleteActivityUseCase,
    updateActivityImportanceUseCase: UpdateActivityImportanceUseCase,
    updateActivityCompletionUseCase: UpdateActivityCompletionUseCase,
    showTwitterUseCase: ShowTwitterUseCase,
    showFacebookMessengerUseCase: ShowFacebookMessengerUseCase,
    callPhoneNumberUseCase: CallPhoneNumberUseCase,
    showLocationUseCase: ShowLocationUseCase,
    chooseFileUseCase: ChooseFileUseCase,
    uploadContactFileUseCase: UploadContactFileUseCase,
    chooseImageFileUseCase: ChooseImageFileUseCase,
    uploadFileUseCase: UploadFileUseCase,
    updateContactAvatarUseCase: UpdateContactAvatarUseCase,
    removeContactAvatarUseCase: RemoveContactAvatarUseCase,
    permission: RxPermission
) : ActorReducerFeature<Wish, Effect, State, News>(
    initialState = state,
    actor = Actor(
        UseCases(
            getAllUsersUseCase, getContactsMetadataUseCase, getContactUseCase, getContactSummaryUseCase,
            getContactPipelinesUseCase, getContactsPipelinesUseCase, findContactDuplicatesUseCase,
            mergeContactDuplicatesUseCase, updateWorkflowLeadStageUseCase, exitWorkflowLeadSuccessfulUseCase,
            exitWorkflowLeadUnsuccessfulUseCase, deleteWorkflowLeadUseCase, getCalendarsUseCase, getDealFieldsUseCase,
            getContactOverdueActivitiesUseCase, getContactPendingProceedingsUseCase, getContactPastProceedingsUseCase,
            getSuggestedSocialProfilesUseCase, declineSocialProfilesUseCase, declineSocialProfileUseCase,
            acceptSocialProfilesUseCase, updateContactPrivacyUseCase, updateContactReminderUseCase,
            resetContactReminderUseCase, removeContactReminderUseCase, updateContactOwnerUseCase,
            updateContactImportanceUseCase, updateContactLeadFieldsUseCase, setLastViewedContactUseCase,
            saveContactToPhoneBookUseCase, shareContactUseCase, deleteContactUseCase, getCustomActivityTypesUseCase,
            deleteActivityUseCase, updateActivityImportanceUseCase, updateActivityCompletionUseCase,
            showTwitterUseCase, showFacebookMessengerUseCase, callPhoneNumberUseCase, showLocationUseCase,
            chooseFileUseCase, uploadContactFileUseCase, chooseImageFileUseCase, uploadFileUseCase,
            updateContactAvatarUseCase, removeContactAvatarUseCase
        ),
        permission
    ),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {

    /**
     * showDuplicates and pipelineId come from the screen that opened the profile: a new contact
     * offers its duplicates to merge, a workflow's lead is edited with that workflow's fields.
     * selectedActivity* - the timeline item whose options menu is open.
     * selectedPipeline - the workflow whose stages are shown, or that a stage change applies to.
     */
    data class State(
        val contactId: String,
        val showDuplicates: Boolean = false,
        val pipelineId: String? = null,
        val contact: ContactEntity? = null,
        val dossier: DossierEntity? = null,
        val summaryFields: List<Pair<SmartSummaryType, String>> = emptyList(),
        val hasSmartSummaryFields: Boolean = false,
        val hasCompanyInsightsFields: Boolean = false,
        val users: List<UserEntity> = emptyList(),
        val metadata: ContactsMetaDataEntity? = null,
        val activePipelines: List<WorkflowPipelineEntity> = emptyList(),
        val contactsPipelines: List<ContactsPipelineEntity> = emptyList(),
        val selectedPipeline: WorkflowPipelineEntity? = null,
        val pipelineStages: List<WorkflowStageEntity> = emptyList(),
        val pipelineLostReasons: List<PipelineLostReasonEntity> = emptyList(),
        val selectedStage: WorkflowStageEntity? = null,
        val calendars: List<CalendarEntity> = emptyList(),
        val dealFields: List<NewDealPipelineFieldEntity> = emptyList(),
        val activityTypes: List<ActivityTypeEntity> = emptyList(),
        val overdueActivities: List<ActivityEntity> = emptyList(),
        val pendingProceedings: List<ProceedingEntity> = emptyList(),
        val pastProceedings: List<ProceedingEntity> = emptyList(),
        val pendingDeals: List<ProceedingEntity> = emptyList(),
        val suggestedProfilesList: List<Pair<SocialNetworksType, SocialProfileEntity>> = emptyList(),
        val contactDuplicates: List<ContactEntity> = emptyList(),
        val chosenContactDuplicates: List<ContactEntity> = emptyList(),
        val maxMergeContactCount: Int = MAX_MERGE_CONTACT_COUNT,
        val selectedActivityId: String? = null,
        val selectedNestedActivityId: String? = null,
        val selectedActivityType: ActivityType? = null,
        val canRemoveThreadOrMessage: Boolean = true,
        val optionsMenuVisible: Boolean = false,
        val quickNavigationMenuVisible: Boolean = false,
        val scheduleMenuVisible: Boolean = false,
        val logMenuVisible: Boolean = false,
        val sendMessageMenuVisible: Boolean = false,
        val privacyValuesVisible: Boolean = false,
        val reminderValuesVisible: Boolean = false,
        val usersVisible: Boolean = false,
        val workflowPipelinesVisible: Boolean = false,
        val pipelineStagesVisible: Boolean = false,
        val pipelineLostReasonsVisible: Boolean = false,
        val leadSourceValuesVisible: Boolean = false,
        val leadStatusValuesVisible: Boolean = false,
        val leadTypeValuesVisible: Boolean = false,
        val leadRatingValuesVisible: Boolean = false,
        val suggestedProfilesOptionsMenuVisible: Boolean = false,
        val activityOptionsMenuVisible: Boolean = false,
        val messageOptionsMenuVisible: Boolean = false,
        val changePhotoMenuVisible: Boolean = false,
        val profileAcceptedMessageVisible: Boolean = false,
        val profileDeclinedMessageVisible: Boolean = false,
        val exitWorkflowSuccessfulVisible: Boolean = false,
        val fileAttachedSuccessfulVisible: Boolean = false,
        val noAssignedEmailsMessageVisible: Boolean = false,
        val isDuplicatesVisible: Boolean = false,
        val wantRemoveActivity: Boolean = false,
        val wantRemoveContact: Boolean = false,
        val wantRemoveFromWorkflow: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    /** The menus and dialogs the profile opens and closes. */
    enum class Panel {
        // Each value maps to exactly one State flag in the Reducer's withPanel. Duplicates shares
        // isDuplicatesVisible with DuplicatesLoaded, which sets it when duplicates are found.
        Options, QuickNavigation, Schedule, Log, SendMessage, Privacy, Reminder, Users, WorkflowPipelines,
        PipelineStages, PipelineLostReasons, LeadSource, LeadStatus, LeadType, LeadRating, SuggestedProfilesOptions,
        ActivityOptions, MessageOptions, ChangePhoto, NoAssignedEmails, Duplicates, RemoveActivity, RemoveContact,
        RemoveFromWorkflow
    }

    // What the view asks for. Many wishes only open or close a Panel; the ones that leave the
    // screen end in MenusHidden and become News.
    sealed class Wish {
        object OpenScreen : Wish()
        object CloseScreen : Wish()
        object UpdateContact : Wish()
        object UpdateInteractions : Wish()
        object UpdateDealsWithInteractions : Wish()
        object UpdateContactWithActivePipelines : Wish()
        object FinishConvertingWorkflowToDeal : Wish()
        class UpdateTags(val tags: List<TagEntity>) : Wish()
        class UpdateContactPrivacy(val contact: ContactEntity) : Wish()
        class ChangeRemindPeriod(val period: Int) : Wish()

        object ShowChangePhotoMenu : Wish()
        object HideChangePhotoMenu : Wish()
        class ChangePhoto(val registryOwner: ActivityResultRegistryOwner) : Wish()
        object RemovePhoto : Wish()
        class UpdateAvatarFromSocialPhoto(val url: String) : Wish()
        object ChangeContactImportance : Wish()
        object EditContact : Wish()
        object ShowLickedContacts : Wish()
        object ShowSocialInfo : Wish()
        class ChangePrivacy(val privacy: PrivacyType) : Wish()
        object ShowPrivacyValues : Wish()
        object HidePrivacyValues : Wish()
        class ChangeStayInTouch(val period: RemindPeriodType, val date: String) : Wish()
        object ShowStayInTouchValues : Wish()
        object HideStayInTouchValues : Wish()
        class ChangeOwner(val user: UserEntity?) : Wish()
        object ShowUsers : Wish()
        object HideUsers : Wish()

        object AddNote : Wish()
        object AddMessage : Wish()
        object AddTwitterMessage : Wish()
        object AddTwitterMention : Wish()
        object AddFacebookMessage : Wish()
        object AddDeal : Wish()
        object AddTask : Wish()
        object AddEvent : Wish()
        object AddCall : Wish()
        class AddCustomActivity(val typeId: String) : Wish()
        object ShowScheduleActivityMenu : Wish()
        object HideScheduleActivityMenu : Wish()
        object ShowLogActivityMenu : Wish()
        object HideLogActivityMenu : Wish()
        object ShowSendMessageMenu : Wish()
        object HideSendMessageMenu : Wish()

        object ShowContactInfo : Wish()
        object EditTags : Wish()
        object ShowSmartSummary : Wish()
        object ShowSuggestedProfilesOptions : Wish()
        object HideSuggestedProfilesOptions : Wish()
        object DeclineAllSuggestedProfiles : Wish()
        class AcceptSuggestedProfile(val profile: Pair<SocialNetworksType, SocialProfileEntity>) : Wish()
        class DeclineSuggestedProfile(val profile: Pair<SocialNetworksType, SocialProfileEntity>) : Wish()
        object CancelAcceptingSuggestedProfileAction : Wish()

        object ShowOptionsMenu : Wish()
        object HideOptionsMenu : Wish()
        class AttachFile(val registryOwner: ActivityResultRegistryOwner) : Wish()
        class SaveContactToPhonebook(val registryOwner: ActivityResultRegistryOwner) : Wish()
        class ShareContact(val registryOwner: ActivityResultRegistryOwner) : Wish()
        object DeleteContact : Wish()
        object ConfirmContactRemoving : Wish()
        object CancelContactRemoving : Wish()
        object ShowQuickNavigationMenu : Wish()
        object HideQuickNavigationMenu : Wish()
        object ShowInteractions : Wish()
        object ShowBio : Wish()
        object ShowCompany : Wish()
        object ShowCompanyInfo : Wish()
        object ShowFiles : Wish()
        object ShowWorkflows : Wish()
        class ShowWorkflowFields(val workflow: WorkflowPipelineEntity) : Wish()

        object ShowWorkflowPipelines : Wish()
        object HideWorkflowPipelines : Wish()
        class SelectWorkflowPipeline(val pipeline: ContactsPipelineEntity) : Wish()
        class ShowPipelineStages(val pipeline: WorkflowPipelineEntity) : Wish()
        object HidePipelineStages : Wish()
        class ChangePipelineStage(val stage: WorkflowStageEntity) : Wish()
        class ConvertWorkflowToDeal(val stage: WorkflowStageEntity) : Wish()
        object RemoveContactFromWorkflow : Wish()
        object ConfirmRemovingFromWorkflow : Wish()
        object CancelRemovingFromWorkflow : Wish()
        class ChoosePipelineLostReason(val lostReason: PipelineLostReasonEntity) : Wish()
        object HidePipelineLostReasons : Wish()

        class ChangeLeadSource(val value: ContactsMetaValueEntity) : Wish()
        object ShowLeadSourceValues : Wish()
        object HideLeadSourceValues : Wish()
        class ChangeLeadStatus(val value: ContactsMetaValueEntity) : Wish()
        object ShowLeadStatusValues : Wish()
        object HideLeadStatusValues : Wish()
        class ChangeLeadType(val value: ContactsMetaValueEntity) : Wish()
        object ShowLeadTypeValues : Wish()
        object HideLeadTypeValues : Wish()
        class ChangeLeadRating(val value: ContactsMetaValueEntity) : Wish()
        object ShowLeadRatingValues : Wish()
        object HideLeadRatingValues : Wish()

        class ShowActivityOptionsMenu(val activityId: String, val nestedActivityId: String, val activityType: ActivityType) : Wish()
        class ShowActivity(val activityId: String, val nestedActivityId: String, val activityType: ActivityType) : Wish()
        object HideActivityOptionsMenu : Wish()
        object EditActivity : Wish()
        object DeleteActivity : Wish()
        object ConfirmActivityRemoving : Wish()
        object CancelActivityRemoving : Wish()
        object ReplyToMessage : Wish()
        object ReplyAllToMessage : Wish()
        object ForwardMessage : Wish()
        object CreateTaskFromMessage : Wish()
        class CompleteActivity(val activityId: String, val nestedActivityId: String, val activityType: ActivityType, val completedTime: String) : Wish()
        class UnCompleteActivity(val activityId: String, val nestedActivityId: String, val activityType: ActivityType, val completedTime: String) : Wish()
        class MarkAsImportantActivity(val activityId: String, val nestedActivityId: String, val activityType: ActivityType) : Wish()
        class UnMarkAsImportantActivity(val activityId: String, val nestedActivityId: String, val activityType: ActivityType) : Wish()

        class SendEmail(val email: String) : Wish()
        class CallPhoneNumber(val phoneNumber: String) : Wish()
        class ShowLocation(val location: String) : Wish()
        class ShowEmploymentCompany(val contactId: String?) : Wish()
        class ChooseContactDuplicate(val contact: ContactEntity, val isSelected: Boolean) : Wish()
        object SkipMergingDuplicates : Wish()
        object MergeContactDuplicates : Wish()
        object CancelNoAssignedEmailsMessage : Wish()
    }

    // The Actor's streams are made of these, and the Reducer handles every one. Several change
    // nothing in State and exist only so the NewsPublisher can react to them.
    sealed class Effect {
        object NoEffect : Effect()
        object LoadingStarted : Effect()
        class ContactLoaded(val contact: ContactEntity) : Effect()
        class SummaryLoaded(val dossier: DossierEntity, val smartSummary: SmartSummaryEntity) : Effect()
        class UsersLoaded(val users: List<UserEntity>) : Effect()
        class MetadataLoaded(val metadata: ContactsMetaDataEntity) : Effect()
        class ActivePipelinesLoaded(val pipelines: List<WorkflowPipelineEntity>) : Effect()
        class ContactsPipelinesLoaded(val pipelines: List<ContactsPipelineEntity>) : Effect()
        class CalendarsLoaded(val calendars: List<CalendarEntity>) : Effect()
        class DealFieldsLoaded(val fields: List<NewDealPipelineFieldEntity>) : Effect()
        class ActivityTypesLoaded(val types: List<ActivityTypeEntity>) : Effect()
        class OverdueActivitiesLoaded(val activities: List<ActivityEntity>) : Effect()
        class PendingProceedingsLoaded(val proceedings: List<ProceedingEntity>) : Effect()
        class PastProceedingsLoaded(val proceedings: List<ProceedingEntity>) : Effect()
        class SuggestedProfilesLoaded(val profiles: List<Pair<SocialNetworksType, SocialProfileEntity>>) : Effect()
        class DuplicatesLoaded(val duplicates: List<ContactEntity>) : Effect()
        class DuplicatesChosen(val duplicates: List<ContactEntity>) : Effect()
        class PanelVisibilityChanged(val panel: Panel, val visible: Boolean) : Effect()
        class PipelineStagesShown(val pipeline: WorkflowPipelineEntity, val stages: List<WorkflowStageEntity>, val lostReasons: List<PipelineLostReasonEntity>) : Effect()
        class LostStageChosen(val stage: WorkflowStageEntity) : Effect()
        class ActivitySelected(val activityId: String, val nestedActivityId: String, val activityType: ActivityType) : Effect()
        class ProfileDecided(val accepted: Boolean, val profile: Pair<SocialNetworksType, SocialProfileEntity>) : Effect()
        object ProfileMessagesHidden : Effect()
        // The menus close before another screen opens; fromLogMenu tells a logged activity from a scheduled one.
        class MenusHidden(val fromLogMenu: Boolean) : Effect()
        object WorkflowExited : Effect()
        object FileAttached : Effect()
        object ContactDeleted : Effect()
        object ContactSavedToPhoneBook : Effect()
        object ContactShared : Effect()
        object CustomPrivacyRequested : Effect()
        object CustomStayInTouchRequested : Effect()
        class PhoneNumberCalled(val phoneNumber: String) : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
    }

    // Signals for the screen's host, mostly to open another screen. The NewsPublisher builds them
    // from the wish, the effect and the updated State.
    sealed class News {
        object BackClicked : News()
        object ContactScreenOpened : News()
        class ContactUpdated(val contact: ContactEntity) : News()
        class ContactWorkflowUpdated(val contact: ContactEntity) : News()
        class DeleteContactClicked(val contactId: String) : News()
        class AddNoteClicked(val contact: ContactEntity) : News()
        class AddTaskClicked(val contact: ContactEntity, val isCompleted: Boolean, val description: String?) : News()
        class AddEventClicked(val contact: ContactEntity) : News()
        class AddCustomActivityClicked(val contact: ContactEntity, val typeId: String, val isCompleted: Boolean) : News()
        class AddCallClicked(val contact: ContactEntity, val phoneNumber: String?) : News()
        class AddMessageClicked(val contact: ContactEntity) : News()
        class AddDealClicked(val contact: ContactEntity) : News()
        class LickedContactsClicked(val companyName: String) : News()
        class CustomPrivacyClicked(val contactId: String, val ownerId: String?, val privacy: PrivacyEntity?) : News()
        class ContactInfoClicked(val contactId: String) : News()
        class EditTagsClicked(val contactId: String, val tags: List<TagEntity>) : News()
        class SocialInfoClicked(val contactId: String) : News()
        class InteractionsClicked(val contact: ContactEntity) : News()
        class BioClicked(val contact: ContactEntity) : News()
        class FilesClicked(val contactId: String) : News()
        class WorkflowsClicked(val contact: ContactEntity) : News()
        class CompanyClicked(val companyContactId: String) : News()
        class CompanyInfoClicked(val companies: List<ContactCompanyEntity>) : News()
        class EditContactClicked(val contact: ContactEntity, val pipelineId: String?) : News()
        object CustomStayInTouchClicked : News()
        class ShowActivityClicked(val activityId: String, val nestedActivityId: String, val activityType: ActivityType, val contact: ContactEntity?) : News()
        class EditActivityClicked(val activityId: String, val nestedActivityId: String, val activityType: ActivityType) : News()
        class ReplyMessageClicked(val messageId: String) : News()
        class ReplyAllMessageClicked(val messageId: String) : News()
        class ForwardMessageClicked(val messageId: String) : News()
        class SendEmailClicked(val email: String) : News()
        class ConvertWorkflowToDealClicked(val contact: ContactEntity) : News()
        class WorkflowFieldsClicked(val contact: ContactEntity, val workflow: WorkflowPipelineEntity) : News()
        class SuggestedProfileAccepted(val socialNetwork: String) : News()
        class SuggestedProfileDeclined(val socialNetwork: String) : News()
        object ContactSavedToPhoneBook : News()
        object ContactShared : News()
    }

    /** The use cases, grouped so the actor takes one value. */
    class UseCases(
        val getAllUsers: GetAllUsersUseCase,
        val getContactsMetadata: GetContactsMetadataUseCase,
        val getContact: GetContactUseCase,
        val getContactSummary: GetContactSummaryUseCase,
        val getContactPipelines: GetContactPipelinesUseCase,
        val getContactsPipelines: GetContactsPipelinesUseCase,
        val findContactDuplicates: FindContactDuplicatesUseCase,
        val mergeContactDuplicates: MergeContactDuplicatesUseCase,
        val updateWorkflowLeadStage: UpdateWorkflowLeadStageUseCase,
        val exitWorkflowLeadSuccessful: ExitWorkflowLeadSuccessfulUseCase,
        val exitWorkflowLeadUnsuccessful: ExitWorkflowLeadUnsuccessfulUseCase,
        val deleteWorkflowLead: DeleteWorkflowLeadUseCase,
        val getCalendars: GetCalendarsUseCase,
        val getDealFields: GetDealFieldsUseCase,
        val getContactOverdueActivities: GetContactOverdueActivitiesUseCase,
        val getContactPendingProceedings: GetContactPendingProceedingsUseCase,
        val getContactPastProceedings: GetContactPastProceedingsUseCase,
        val getSuggestedSocialProfiles: GetSuggestedSocialProfilesUseCase,
        val declineSocialProfiles: DeclineSocialProfilesUseCase,
        val declineSocialProfile: DeclineSocialProfileUseCase,
        val acceptSocialProfiles: AcceptSocialProfilesUseCase,
        val updateContactPrivacy: UpdateContactPrivacyUseCase,
        val updateContactReminder: UpdateContactReminderUseCase,
        val resetContactReminder: ResetContactReminderUseCase,
        val removeContactReminder: RemoveContactReminderUseCase,
        val updateContactOwner: UpdateContactOwnerUseCase,
        val updateContactImportance: UpdateContactImportanceUseCase,
        val updateContactLeadFields: UpdateContactLeadFieldsUseCase,
        val setLastViewedContact: SetLastViewedContactUseCase,
        val saveContactToPhoneBook: SaveContactToPhoneBookUseCase,
        val shareContact: ShareContactUseCase,
        val deleteContact: DeleteContactUseCase,
        val getCustomActivityTypes: GetCustomActivityTypesUseCase,
        val deleteActivity: DeleteActivityUseCase,
        val updateActivityImportance: UpdateActivityImportanceUseCase,
        val updateActivityCompletion: UpdateActivityCompletionUseCase,
        val showTwitter: ShowTwitterUseCase,
        val showFacebookMessenger: ShowFacebookMessengerUseCase,
        val callPhoneNumber: CallPhoneNumberUseCase,
        val showLocation: ShowLocationUseCase,
        val chooseFile: ChooseFileUseCase,
        val uploadContactFile: UploadContactFileUseCase,
        val chooseImageFile: ChooseImageFileUseCase,
        val uploadFile: UploadFileUseCase,
        val updateContactAvatar: UpdateContactAvatarUseCase,
        val removeContactAvatar: RemoveContactAvatarUseCase
    )

    // Holds only its dependencies. Everything it knows about the screen comes from the State it is
    // handed with each wish.
    class Actor(
        private val useCases: UseCases,
        private val permission: RxPermission
    ) : (State, Wish) -> Observable<Effect> {

        // Each wish's stream is handed to onError with ClearErrors and a mapping to ErrorOccurred,
        // then moved to the main thread. Failures raised inside act, such as
        // MaxItemCountSelectedError and CallPhonePermissionRequiredError, reach this step like
        // request failures.
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            act(state, wish)
                .onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())

        // with(useCases) lets each use case be called by its field name inside the branches.
        private fun act(state: State, wish: Wish): Observable<Effect> = with(useCases) {
            // Read once from the State passed for this wish; it never changes for the life of the
            // feature.
            val contactId = state.contactId
            // In OpenScreen the sources are merged, so their effects arrive in whatever order the
            // requests finish, all after LoadingStarted. With RxJava's merge, one failing source
            // ends the whole stream. Deal fields keep only standardFields, the last-viewed mark
            // adds just a NoEffect, and duplicates are looked up only when showDuplicates is set.
            when (wish) {
                // Opening loads everything the cards show and marks the contact as last viewed.
                Wish.OpenScreen -> Observable.merge(
                    listOf(
                        loadContact(state),
                        getAllUsers().map<Effect> { Effect.UsersLoaded(it) },
                        getContactsMetadata().toObservable().map<Effect> { Effect.MetadataLoaded(it) },
                        getContactsPipelines().toObservable().map<Effect> { Effect.ContactsPipelinesLoaded(it) },
                        getCalendars().toObservable().map<Effect> { Effect.CalendarsLoaded(it) },
                        getDealFields().toObservable().map<Effect> { Effect.DealFieldsLoaded(it.standardFields) },
                        getCustomActivityTypes().toObservable().map<Effect> { Effect.ActivityTypesLoaded(it) },
                        loadInteractions(contactId),
                        getSuggestedSocialProfiles(contactId).toObservable()
                            .map<Effect> { Effect.SuggestedProfilesLoaded(it.getEachSocialProfileList()) },
                        setLastViewedContact(contactId).andThen(noEffect()),
                        if (state.showDuplicates) findContactDuplicates(contactId).toObservable().map<Effect> { Effect.DuplicatesLoaded(it) }
                        else Observable.empty()
                    )
                ).startWith(Effect.LoadingStarted)
                // Does nothing here; the NewsPublisher turns the wish into BackClicked.
                Wish.CloseScreen -> noEffect()
                // Both reload the contact, its summary and its workflows. The NewsPublisher
                // reports the reloaded contact as ContactUpdated for
                // FinishConvertingWorkflowToDeal, but not for UpdateContact.
                Wish.UpdateContact, Wish.FinishConvertingWorkflowToDeal -> loadContact(state)
                // The same reload as UpdateContact, except that this wish's ContactLoaded is also
                // announced as ContactUpdated.
                Wish.UpdateContactWithActivePipelines -> loadContact(state)
                // Reloads only the three timeline lists; the contact itself is left as it is.
                Wish.UpdateInteractions, Wish.UpdateDealsWithInteractions -> loadInteractions(contactId)
                is Wish.UpdateTags -> contactOf(state) { Observable.just<Effect>(Effect.ContactLoaded(it.copy(tags = wish.tags))) }
                is Wish.UpdateContactPrivacy -> Observable.just<Effect>(Effect.ContactLoaded(wish.contact))
                is Wish.ChangeRemindPeriod -> contactOf(state) {
                    // Sends the new period, closes the reminder panel, and stores the returned
                    // reminder on a local copy of the contact. Without a loaded contact it is a
                    // NoEffect.
                    updateReminder(it, updateContactReminder(it.id, wish.period).toObservable())
                }

                // Opening or closing a panel is a single PanelVisibilityChanged, which the Reducer
                // maps to the panel's flag.
                Wish.ShowChangePhotoMenu -> panel(Panel.ChangePhoto, true)
                // Hiding the menu changes only changePhotoMenuVisible.
                Wish.HideChangePhotoMenu -> panel(Panel.ChangePhoto, false)
                // A cancelled choice changes nothing.
                is Wish.ChangePhoto -> chooseImageFile(wish.registryOwner)
                    .flatMapSingleElement { uploadFile(it) }
                    .flatMapSingleElement { attachment -> updateContactAvatar(contactId, avatarAttachmentId = attachment.dataId) }
                    .flatMapObservable { loadContact(state) }
                    .startWith(Effect.PanelVisibilityChanged(Panel.ChangePhoto, false))
                // The menu closes first; the avatar is then removed and the contact reloaded, so
                // the new photo comes from the server.
                Wish.RemovePhoto -> removeContactAvatar(contactId).andThen(loadContact(state))
                    .startWith(Effect.PanelVisibilityChanged(Panel.ChangePhoto, false))
                is Wish.UpdateAvatarFromSocialPhoto -> updateContactAvatar(contactId, avatarUrl = wish.url).toObservable()
                    .flatMap { loadContact(state) }
                    .startWith(Effect.PanelVisibilityChanged(Panel.ChangePhoto, false))
                // Sends the flipped value, then stores it on a local copy instead of reloading.
                // For example, a starred contact sends false and is then held with isImportant
                // false.
                Wish.ChangeContactImportance -> contactOf(state) { contact ->
                    updateContactImportance(contact.id, !contact.isImportant)
                        .andThen(Observable.just<Effect>(Effect.ContactLoaded(contact.copy(isImportant = !contact.isImportant))))
                }

                is Wish.ChangePrivacy -> contactOf(state) { contact ->
                    if (wish.privacy == PrivacyType.Custom) {
                        // Custom privacy makes no request. The panel closes, and
                        // CustomPrivacyRequested lets the NewsPublisher send CustomPrivacyClicked
                        // with the contact's owner and privacy.
                        Observable.just<Effect>(Effect.PanelVisibilityChanged(Panel.Privacy, false), Effect.CustomPrivacyRequested)
                    } else {
                        // Any preset privacy is sent with two empty lists, and the contact the
                        // call returns replaces the one in State.
                        updateContactPrivacy(contact.id, wish.privacy, emptyList(), emptyList()).toObservable()
                            .map<Effect> { Effect.ContactLoaded(it) }
                            .startWith(Effect.PanelVisibilityChanged(Panel.Privacy, false))
                    }
                }
                // The privacy values only show and hide here; choosing one goes through
                // ChangePrivacy.
                Wish.ShowPrivacyValues -> panel(Panel.Privacy, true)
                Wish.HidePrivacyValues -> panel(Panel.Privacy, false)
                is Wish.ChangeStayInTouch -> contactOf(state) { contact ->
                    when (wish.period) {
                        // Like custom privacy, a custom period only closes the panel, and
                        // CustomStayInTouchRequested becomes the CustomStayInTouchClicked News.
                        RemindPeriodType.Custom -> Observable.just<Effect>(Effect.PanelVisibilityChanged(Panel.Reminder, false), Effect.CustomStayInTouchRequested)
                        // After the request completes, the reminder is cleared on a local copy,
                        // with no reload.
                        RemindPeriodType.Remove -> removeContactReminder(contact.id)
                            .andThen(Observable.just<Effect>(Effect.ContactLoaded(contact.copy(reminder = null))))
                            .startWith(Effect.PanelVisibilityChanged(Panel.Reminder, false))
                        // Reset resends the contact's current period, or 0 when it has no
                        // reminder, together with the date from the wish.
                        RemindPeriodType.Reset -> updateReminder(
                            contact, resetContactReminder(contact.id, contact.reminder?.period ?: 0, wish.date).toObservable()
                        )
                        else -> updateReminder(contact, updateContactReminder(contact.id, wish.period.period).toObservable())
                    }
                }
                // The reminder values only show and hide here; choosing one goes through
                // ChangeStayInTouch.
                Wish.ShowStayInTouchValues -> panel(Panel.Reminder, true)
                Wish.HideStayInTouchValues -> panel(Panel.Reminder, false)
                is Wish.ChangeOwner -> contactOf(state) { contact ->
                    updateContactOwner(contact.id, wish.user?.userId)
                        .andThen(Observable.just<Effect>(Effect.ContactLoaded(contact.copy(ownerId = wish.user?.userId))))
                        .startWith(Effect.PanelVisibilityChanged(Panel.Users, false))
                }
                // The users list is used by ChangeOwner, which also closes it. A null user there
                // sends and stores a null owner id.
                Wish.ShowUsers -> panel(Panel.Users, true)
                Wish.HideUsers -> panel(Panel.Users, false)

                // An e-mail needs an address; without one the profile says so.
                Wish.AddMessage -> if (state.contact?.emails.isNullOrEmpty()) {
                    // This branch also covers a contact that is not loaded, because isNullOrEmpty
                    // is true for null. navigationNews still sees MenusHidden for AddMessage, but
                    // it sends nothing, because the contact has no emails or is missing.
                    Observable.just<Effect>(Effect.MenusHidden(false), Effect.PanelVisibilityChanged(Panel.NoAssignedEmails, true))
                } else menusHidden(state)
                // Opens the contact's Twitter handle, then closes the send-message menu. If no
                // contact is loaded, it only emits NoEffect.
                Wish.AddTwitterMessage, Wish.AddTwitterMention -> contactOf(state) { contact ->
                    showTwitter(contact.twitter).andThen(panel(Panel.SendMessage, false))
                }
                // The same flow for Facebook Messenger, using the contact's facebook value.
                Wish.AddFacebookMessage -> contactOf(state) { contact ->
                    showFacebookMessenger(contact.facebook).andThen(panel(Panel.SendMessage, false))
                }
                // These only close the menus. menusHidden records whether the log menu was open,
                // and the NewsPublisher uses that to mark a new task or custom activity as already
                // completed. For example, AddTask from the log menu gives AddTaskClicked with
                // isCompleted true.
                Wish.AddNote, Wish.AddDeal, Wish.AddTask, Wish.AddEvent, Wish.AddCall, is Wish.AddCustomActivity -> menusHidden(state)
                // The schedule, log and send-message menus each toggle their own flag. MenusHidden
                // closes all three at once.
                Wish.ShowScheduleActivityMenu -> panel(Panel.Schedule, true)
                Wish.HideScheduleActivityMenu -> panel(Panel.Schedule, false)
                Wish.ShowLogActivityMenu -> panel(Panel.Log, true)
                Wish.HideLogActivityMenu -> panel(Panel.Log, false)
                Wish.ShowSendMessageMenu -> panel(Panel.SendMessage, true)
                Wish.HideSendMessageMenu -> panel(Panel.SendMessage, false)

                // The options menu for the suggested-profiles card; DeclineAllSuggestedProfiles
                // closes it when it finishes.
                Wish.ShowSuggestedProfilesOptions -> panel(Panel.SuggestedProfilesOptions, true)
                Wish.HideSuggestedProfilesOptions -> panel(Panel.SuggestedProfilesOptions, false)
                // Declines every suggestion in one request, grouped by network: two profiles of
                // one network and one of another become two pairs, each carrying its list of
                // profiles. The local list is then emptied and the menu closed, with no reload.
                Wish.DeclineAllSuggestedProfiles -> declineSocialProfiles(
                    contactId,
                    state.suggestedProfilesList.groupBy({ it.first }, { it.second }).toList()
                ).andThen(Observable.just<Effect>(Effect.PanelVisibilityChanged(Panel.SuggestedProfilesOptions, false), Effect.SuggestedProfilesLoaded(emptyList())))
                is Wish.AcceptSuggestedProfile -> acceptSocialProfiles(contactId, wish.profile)
                    .andThen(Observable.just<Effect>(Effect.ProfileDecided(true, wish.profile)))
                    .concatWith(loadContact(state))
                is Wish.DeclineSuggestedProfile -> declineSocialProfile(contactId, wish.profile)
                    .andThen(Observable.just<Effect>(Effect.ProfileDecided(false, wish.profile)))
                // Hides both the accepted and the declined message, whichever was showing.
                Wish.CancelAcceptingSuggestedProfileAction -> Observable.just<Effect>(Effect.ProfileMessagesHidden)

                // The options menu closes as the first effect of attaching, saving, sharing and
                // deleting.
                Wish.ShowOptionsMenu -> panel(Panel.Options, true)
                Wish.HideOptionsMenu -> panel(Panel.Options, false)
                is Wish.AttachFile -> useCases.chooseFile(wish.registryOwner)
                    .flatMapCompletable { (path, _) -> uploadContactFile(contactId, path) }
                    .andThen(Observable.just<Effect>(Effect.FileAttached))
                    .concatWith(loadInteractions(contactId))
                    .startWith(Effect.PanelVisibilityChanged(Panel.Options, false))
                is Wish.SaveContactToPhonebook -> saveContactToPhoneBook(contactId)
                    .andThen(Observable.just<Effect>(Effect.ContactSavedToPhoneBook))
                    .startWith(Effect.PanelVisibilityChanged(Panel.Options, false))
                is Wish.ShareContact -> shareContact(contactId)
                    .andThen(Observable.just<Effect>(Effect.ContactShared))
                    .startWith(Effect.PanelVisibilityChanged(Panel.Options, false))
                // Nothing is deleted here. The options menu is swapped for the confirmation, and
                // only ConfirmContactRemoving sends the request.
                Wish.DeleteContact -> Observable.just<Effect>(Effect.PanelVisibilityChanged(Panel.Options, false), Effect.PanelVisibilityChanged(Panel.RemoveContact, true))
                // ContactDeleted leaves State as it is; the NewsPublisher reports
                // DeleteContactClicked with this contact id.
                Wish.ConfirmContactRemoving -> deleteContact(contactId)
                    .andThen(Observable.just<Effect>(Effect.ContactDeleted))
                    .startWith(Effect.PanelVisibilityChanged(Panel.RemoveContact, false))
                // Closing the confirmation leaves the contact untouched.
                Wish.CancelContactRemoving -> panel(Panel.RemoveContact, false)
                // QuickNavigation is also closed by MenusHidden when one of its destinations is
                // chosen.
                Wish.ShowQuickNavigationMenu -> panel(Panel.QuickNavigation, true)
                Wish.HideQuickNavigationMenu -> panel(Panel.QuickNavigation, false)
                // Each of these leaves the screen. The menus close, and navigationNews picks the
                // News for the wish.
                Wish.EditContact, Wish.ShowLickedContacts, Wish.ShowSocialInfo, Wish.ShowContactInfo, Wish.EditTags,
                Wish.ShowInteractions, Wish.ShowBio, Wish.ShowCompany, Wish.ShowCompanyInfo, Wish.ShowFiles,
                Wish.ShowWorkflows, is Wish.ShowWorkflowFields -> menusHidden(state)
                Wish.ShowSmartSummary -> noEffect()

                // The list of workflows the contact can be added to; SelectWorkflowPipeline closes
                // it.
                Wish.ShowWorkflowPipelines -> panel(Panel.WorkflowPipelines, true)
                Wish.HideWorkflowPipelines -> panel(Panel.WorkflowPipelines, false)
                // A new workflow starts at its first available stage.
                is Wish.SelectWorkflowPipeline -> wish.pipeline.availableStages.firstOrNull()
                    ?.let { stage ->
                        updateWorkflowLeadStage(wish.pipeline.pipelineId, stage.stageId, contactId).toObservable()
                            .flatMap { loadContact(state) }
                            .startWith(Effect.PanelVisibilityChanged(Panel.WorkflowPipelines, false))
                    } ?: panel(Panel.WorkflowPipelines, false)
                is Wish.ShowPipelineStages -> {
                    // Stages and lost reasons come from the contactsPipelines loaded at
                    // OpenScreen; a workflow missing there gets empty lists. The wish's pipeline
                    // is stored as selectedPipeline before the panel opens, and stage changes and
                    // removal read it later.
                    val pipeline = state.contactsPipelines.firstOrNull { it.pipelineId == wish.pipeline.pipelineId }
                    Observable.just(
                        Effect.PipelineStagesShown(wish.pipeline, pipeline?.availableStages.orEmpty(), pipeline?.lostReasons.orEmpty()),
                        Effect.PanelVisibilityChanged(Panel.PipelineStages, true)
                    )
                }
                // Leaves selectedPipeline set; only a new ShowPipelineStages replaces it.
                Wish.HidePipelineStages -> panel(Panel.PipelineStages, false)
                is Wish.ChangePipelineStage -> changePipelineStage(state, wish.stage)
                is Wish.ConvertWorkflowToDeal -> menusHidden(state)
                // Swaps the stages panel for the removal confirmation; selectedPipeline stays set
                // for ConfirmRemovingFromWorkflow.
                Wish.RemoveContactFromWorkflow -> Observable.just<Effect>(Effect.PanelVisibilityChanged(Panel.PipelineStages, false), Effect.PanelVisibilityChanged(Panel.RemoveFromWorkflow, true))
                // Deletes the lead from the workflow stored by ShowPipelineStages, then reloads
                // the contact. Without a stored workflow, the dialog just closes.
                Wish.ConfirmRemovingFromWorkflow -> state.selectedPipeline
                    ?.let { pipeline ->
                        deleteWorkflowLead(pipeline.pipelineId, contactId).toObservable()
                            .flatMap { loadContact(state) }
                            .startWith(Effect.PanelVisibilityChanged(Panel.RemoveFromWorkflow, false))
                    } ?: panel(Panel.RemoveFromWorkflow, false)
                // Cancelling only closes the dialog.
                Wish.CancelRemovingFromWorkflow -> panel(Panel.RemoveFromWorkflow, false)
                is Wish.ChoosePipelineLostReason -> state.selectedPipeline
                    ?.let { pipeline ->
                        exitWorkflowLeadUnsuccessful(pipeline.pipelineId, contactId, wish.lostReason.text).toObservable()
                            .flatMap { Observable.just<Effect>(Effect.WorkflowExited).concatWith(loadContact(state)) }
                            .startWith(Effect.PanelVisibilityChanged(Panel.PipelineLostReasons, false))
                    } ?: panel(Panel.PipelineLostReasons, false)
                // Closing the reasons list leaves the workflow and selectedStage unchanged.
                Wish.HidePipelineLostReasons -> panel(Panel.PipelineLostReasons, false)

                is Wish.ChangeLeadSource -> changeLeadField(state, ContactEntity.FIELD_LEAD_SOURCE, wish.value, Panel.LeadSource)
                // Each lead field has its own values list to open and close; choosing a value goes
                // through changeLeadField, which also closes the list.
                Wish.ShowLeadSourceValues -> panel(Panel.LeadSource, true)
                Wish.HideLeadSourceValues -> panel(Panel.LeadSource, false)
                is Wish.ChangeLeadStatus -> changeLeadField(state, ContactEntity.FIELD_LEAD_STATUS, wish.value, Panel.LeadStatus)
                Wish.ShowLeadStatusValues -> panel(Panel.LeadStatus, true)
                Wish.HideLeadStatusValues -> panel(Panel.LeadStatus, false)
                is Wish.ChangeLeadType -> changeLeadField(state, ContactEntity.FIELD_LEAD_TYPE, wish.value, Panel.LeadType)
                Wish.ShowLeadTypeValues -> panel(Panel.LeadType, true)
                Wish.HideLeadTypeValues -> panel(Panel.LeadType, false)
                is Wish.ChangeLeadRating -> changeLeadField(state, ContactEntity.FIELD_LEAD_RATING, wish.value, Panel.LeadRating)
                Wish.ShowLeadRatingValues -> panel(Panel.LeadRating, true)
                Wish.HideLeadRatingValues -> panel(Panel.LeadRating, false)

                // Messages and threads have their own options menu.
                is Wish.ShowActivityOptionsMenu -> Observable.just(
                    Effect.ActivitySelected(wish.activityId, wish.nestedActivityId, wish.activityType),
                    Effect.PanelVisibilityChanged(
                        if (wish.activityType == ActivityType.Message || wish.activityType == ActivityType.Thread) Panel.MessageOptions else Panel.ActivityOptions,
                        true
                    )
                )
                is Wish.ShowActivity -> noEffect()
                // Closes both option menus, since either one may be the open one.
                Wish.HideActivityOptionsMenu -> Observable.just<Effect>(Effect.PanelVisibilityChanged(Panel.ActivityOptions, false), Effect.PanelVisibilityChanged(Panel.MessageOptions, false))
                // These close the menus; the NewsPublisher then builds the edit, reply and forward
                // News from the activity selected when the menu opened.
                Wish.EditActivity, Wish.ReplyToMessage, Wish.ReplyAllToMessage, Wish.ForwardMessage, Wish.CreateTaskFromMessage -> menusHidden(state)
                // Only asks for confirmation; the selection stays in State for
                // ConfirmActivityRemoving.
                Wish.DeleteActivity -> Observable.just(
                    Effect.PanelVisibilityChanged(Panel.ActivityOptions, false),
                    Effect.PanelVisibilityChanged(Panel.MessageOptions, false),
                    Effect.PanelVisibilityChanged(Panel.RemoveActivity, true)
                )
                // The delete request runs only after the user confirms.
                Wish.ConfirmActivityRemoving -> {
                    // The delete uses the nested id, not selectedActivityId, together with the
                    // type stored by ShowActivityOptionsMenu.
                    val activityId = state.selectedNestedActivityId
                    val type = state.selectedActivityType
                    // If either value is missing, the dialog just closes and nothing is sent.
                    if (activityId != null && type != null) {
                        // The timeline is reloaded only after the delete completes.
                        deleteActivity(activityId, type).andThen(loadInteractions(contactId))
                            .startWith(Effect.PanelVisibilityChanged(Panel.RemoveActivity, false))
                    } else panel(Panel.RemoveActivity, false)
                }
                // Cancelling leaves the selection in State.
                Wish.CancelActivityRemoving -> panel(Panel.RemoveActivity, false)
                is Wish.CompleteActivity -> updateActivityCompletion(wish.nestedActivityId, wish.completedTime, wish.activityType)
                    .andThen(loadInteractions(contactId))
                is Wish.UnCompleteActivity -> updateActivityCompletion(wish.nestedActivityId, null, wish.activityType)
                    .andThen(loadInteractions(contactId))
                is Wish.MarkAsImportantActivity -> updateActivityImportance(wish.nestedActivityId, true, wish.activityType)
                    .andThen(loadInteractions(contactId))
                is Wish.UnMarkAsImportantActivity -> updateActivityImportance(wish.nestedActivityId, false, wish.activityType)
                    .andThen(loadInteractions(contactId))

                is Wish.SendEmail, is Wish.ShowEmploymentCompany -> noEffect()
                is Wish.CallPhoneNumber -> callPhone(wish.phoneNumber)
                is Wish.ShowLocation -> showLocation(wish.location).andThen(noEffect())
                is Wish.ChooseContactDuplicate -> chooseDuplicate(state, wish.contact, wish.isSelected)
                // Skipping only hides the duplicates panel; the chosen duplicates stay in State.
                Wish.SkipMergingDuplicates -> panel(Panel.Duplicates, false)
                // Merges the chosen duplicates, by id, into this contact, then clears the choice
                // and reloads the contact.
                Wish.MergeContactDuplicates -> mergeContactDuplicates(contactId, state.chosenContactDuplicates.map { it.id })
                    .toObservable()
                    .flatMap { Observable.just<Effect>(Effect.DuplicatesChosen(emptyList())).concatWith(loadContact(state)) }
                    .startWith(Effect.PanelVisibilityChanged(Panel.Duplicates, false))
                // Hides the message shown when AddMessage found no e-mail address.
                Wish.CancelNoAssignedEmailsMessage -> panel(Panel.NoAssignedEmails, false)
            }
        }

        // The contact with its summary and its workflows.
        private fun loadContact(state: State): Observable<Effect> = with(useCases) {
            // The three requests run together and their effects arrive in any order. ContactLoaded
            // is the one that clears isLoading.
            Observable.merge(
                getContact(state.contactId).toObservable().map<Effect> { Effect.ContactLoaded(it) },
                getContactSummary(state.contactId).toObservable().map<Effect> { Effect.SummaryLoaded(it.dossier, it.smartSummary) },
                getContactPipelines(state.contactId).toObservable().map<Effect> { Effect.ActivePipelinesLoaded(it) }
            )
        }

        // The timeline cards: overdue activities, then pending and past proceedings.
        private fun loadInteractions(contactId: String): Observable<Effect> = with(useCases) {
            // Each request is capped at INTERACTIONS_LIMIT items. Proceedings pass through
            // getSupportedProceedings before they reach State, and the Reducer derives
            // pendingDeals from the pending ones.
            Observable.merge(
                getContactOverdueActivities(contactId, INTERACTIONS_LIMIT).toObservable().map<Effect> { Effect.OverdueActivitiesLoaded(it) },
                getContactPendingProceedings(contactId, INTERACTIONS_LIMIT).toObservable()
                    .map<Effect> { Effect.PendingProceedingsLoaded(it.getSupportedProceedings()) },
                getContactPastProceedings(contactId, INTERACTIONS_LIMIT).toObservable()
                    .map<Effect> { Effect.PastProceedingsLoaded(it.getSupportedProceedings()) }
            )
        }

        // Shared by the reminder wishes. The panel closes before the request result, which is
        // stored on a local copy of the contact.
        private fun updateReminder(contact: ContactEntity, request: Observable<ReminderEntity>): Observable<Effect> =
            request.map<Effect> { Effect.ContactLoaded(contact.copy(reminder = it)) }
                .startWith(Effect.PanelVisibilityChanged(Panel.Reminder, false))

        // The field keeps the value's text, as the contact forms store it and the profile shows it.
        private fun changeLeadField(state: State, fieldName: String, value: ContactsMetaValueEntity, panel: Panel): Observable<Effect> =
            useCases.updateContactLeadFields(state.contactId, fieldName, value.value)
                .andThen(loadContact(state))
                .startWith(Effect.PanelVisibilityChanged(panel, false))

        // A won stage leaves the workflow successfully, a lost one asks for the reason first;
        // any other stage moves the contact there.
        private fun changePipelineStage(state: State, stage: WorkflowStageEntity): Observable<Effect> = with(useCases) {
            // A stage change needs the workflow stored by ShowPipelineStages; without it, the
            // panel simply closes.
            val pipeline = state.selectedPipeline ?: return panel(Panel.PipelineStages, false)
            // The stage's role decides the branch, checking won before lost.
            when {
                // Won: the lead leaves the workflow, WorkflowExited shows the exit message, and
                // then the contact reloads.
                stage.role.isWon() -> exitWorkflowLeadSuccessful(pipeline.pipelineId, state.contactId).toObservable()
                    .flatMap { Observable.just<Effect>(Effect.WorkflowExited).concatWith(loadContact(state)) }
                    .startWith(Effect.PanelVisibilityChanged(Panel.PipelineStages, false))
                // Lost: nothing is sent yet. The stage is stored and the lost-reason panel opens;
                // ChoosePipelineLostReason then exits the workflow with the reason's text.
                stage.role.isLost() -> Observable.just(
                    Effect.PanelVisibilityChanged(Panel.PipelineStages, false),
                    Effect.LostStageChosen(stage),
                    Effect.PanelVisibilityChanged(Panel.PipelineLostReasons, true)
                )
                else -> updateWorkflowLeadStage(pipeline.pipelineId, stage.stageId, state.contactId).toObservable()
                    .flatMap { loadContact(state) }
                    .startWith(Effect.PanelVisibilityChanged(Panel.PipelineStages, false))
            }
        }

        // At most maxMergeContactCount duplicates can be merged at once.
        private fun chooseDuplicate(state: State, contact: ContactEntity, isSelected: Boolean): Observable<Effect> =
            when {
                // isSelected is the duplicate's current state, so true means untick it: it is
                // removed by id.
                isSelected -> Observable.just(Effect.DuplicatesChosen(state.chosenContactDuplicates.filterNot { it.id == contact.id }))
                // Going past the limit fails instead. For example, with 3 chosen and a limit of 3,
                // a fourth raises MaxItemCountSelectedError and the choice stays as it was.
                state.chosenContactDuplicates.size >= state.maxMergeContactCount -> Observable.error(MaxItemCountSelectedError())
                else -> Observable.just(Effect.DuplicatesChosen(state.chosenContactDuplicates + contact))
            }

        // The call is placed only with the CALL_PHONE permission; a denial becomes
        // CallPhonePermissionRequiredError.
        private fun callPhone(phoneNumber: String): Observable<Effect> {
            // The call followed by PhoneNumberCalled, which the NewsPublisher turns into
            // AddCallClicked when a contact is loaded.
            val call = useCases.callPhoneNumber(phoneNumber).andThen(Observable.just<Effect>(Effect.PhoneNumberCalled(phoneNumber)))
            // With the permission already granted, the call goes ahead without asking.
            return if (permission.isGranted(Manifest.permission.CALL_PHONE)) {
                call
            } else {
                // Asks for the permission, then checks it again by the returned name before
                // calling.
                permission.request(Manifest.permission.CALL_PHONE)
                    .flatMapObservable { if (permission.isGranted(it.name())) call else Observable.error(CallPhonePermissionRequiredError()) }
            }
        }

        // Wishes that need the contact only emit NoEffect until ContactLoaded has arrived.
        private fun contactOf(state: State, block: (ContactEntity) -> Observable<Effect>): Observable<Effect> =
            state.contact?.let(block) ?: noEffect()

        // Reads logMenuVisible before this effect's reduction clears it, so the NewsPublisher
        // still knows whether the wish came from the log menu.
        private fun menusHidden(state: State): Observable<Effect> = Observable.just(Effect.MenusHidden(state.logMenuVisible))

        // Only the named panel changes; the others keep their flags.
        private fun panel(panel: Panel, visible: Boolean): Observable<Effect> =
            Observable.just(Effect.PanelVisibilityChanged(panel, visible))

        // Used where a wish needs no state change but must still reach the NewsPublisher.
        private fun noEffect(): Observable<Effect> = Observable.just(Effect.NoEffect)
    }

    // Maps each effect to one copy of State.
    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                // These change nothing in State; they exist for the NewsPublisher.
                Effect.NoEffect, is Effect.PhoneNumberCalled, Effect.ContactSavedToPhoneBook, Effect.ContactShared,
                Effect.CustomPrivacyRequested, Effect.CustomStayInTouchRequested, Effect.ContactDeleted -> state
                // isLoading stays true until ContactLoaded or ErrorOccurred arrives.
                Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.ContactLoaded -> state.copy(contact = effect.contact, isLoading = false)
                is Effect.SummaryLoaded -> {
                    // hasSmartSummaryFields follows the fields kept, so a summary whose parts are
                    // all null or empty counts as having none.
                    val summary = effect.smartSummary.toSummaryFields()
                    // hasCompanyInsightsFields is true whenever the dossier carries
                    // companyInsights.
                    state.copy(
                        dossier = effect.dossier,
                        summaryFields = summary,
                        hasSmartSummaryFields = summary.isNotEmpty(),
                        hasCompanyInsightsFields = effect.dossier.companyInsights != null
                    )
                }
                is Effect.UsersLoaded -> state.copy(users = effect.users)
                is Effect.MetadataLoaded -> state.copy(metadata = effect.metadata)
                is Effect.ActivePipelinesLoaded -> state.copy(activePipelines = effect.pipelines.filter { it.isActive })
                is Effect.ContactsPipelinesLoaded -> state.copy(contactsPipelines = effect.pipelines)
                is Effect.CalendarsLoaded -> state.copy(calendars = effect.calendars)
                is Effect.DealFieldsLoaded -> state.copy(dealFields = effect.fields)
                is Effect.ActivityTypesLoaded -> state.copy(activityTypes = effect.types)
                is Effect.OverdueActivitiesLoaded -> state.copy(overdueActivities = effect.activities)
                // Pending deals are the deals among the pending proceedings.
                is Effect.PendingProceedingsLoaded -> state.copy(
                    pendingProceedings = effect.proceedings,
                    pendingDeals = effect.proceedings.filter { it.activityType == ActivityType.Deal || it.activityType == ActivityType.NewDeal }
                )
                is Effect.PastProceedingsLoaded -> state.copy(pastProceedings = effect.proceedings)
                is Effect.SuggestedProfilesLoaded -> state.copy(suggestedProfilesList = effect.profiles)
                is Effect.DuplicatesLoaded -> state.copy(contactDuplicates = effect.duplicates, isDuplicatesVisible = effect.duplicates.isNotEmpty())
                is Effect.DuplicatesChosen -> state.copy(chosenContactDuplicates = effect.duplicates)
                is Effect.PanelVisibilityChanged -> state.withPanel(effect.panel, effect.visible)
                is Effect.PipelineStagesShown -> state.copy(
                    selectedPipeline = effect.pipeline,
                    pipelineStages = effect.stages,
                    pipelineLostReasons = effect.lostReasons
                )
                is Effect.LostStageChosen -> state.copy(selectedStage = effect.stage)
                is Effect.ActivitySelected -> state.copy(
                    selectedActivityId = effect.activityId,
                    selectedNestedActivityId = effect.nestedActivityId,
                    selectedActivityType = effect.activityType
                )
                is Effect.ProfileDecided -> state.copy(
                    suggestedProfilesList = state.suggestedProfilesList.filterNot { it == effect.profile },
                    profileAcceptedMessageVisible = effect.accepted,
                    profileDeclinedMessageVisible = !effect.accepted
                )
                // Both messages are hidden together, since only one of them can be showing after
                // ProfileDecided.
                Effect.ProfileMessagesHidden -> state.copy(profileAcceptedMessageVisible = false, profileDeclinedMessageVisible = false)
                is Effect.MenusHidden -> state.copy(
                    optionsMenuVisible = false, quickNavigationMenuVisible = false, scheduleMenuVisible = false,
                    logMenuVisible = false, sendMessageMenuVisible = false, activityOptionsMenuVisible = false,
                    messageOptionsMenuVisible = false, pipelineStagesVisible = false
                )
                // Set after any workflow exit, whether through a won stage or a lost reason;
                // ClearErrors clears it.
                Effect.WorkflowExited -> state.copy(exitWorkflowSuccessfulVisible = true)
                // Stays set until ClearErrors.
                Effect.FileAttached -> state.copy(fileAttachedSuccessfulVisible = true)
                is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
                // ClearErrors also resets the two one-off messages, so they show only until it
                // arrives.
                Effect.ClearErrors -> state.copy(error = null, exitWorkflowSuccessfulVisible = false, fileAttachedSuccessfulVisible = false)
            }

        /**
         * An exhaustive when over Panel, so a new Panel value must get its flag here before the
         * code compiles.
         */
        private fun State.withPanel(panel: Panel, visible: Boolean): State =
            when (panel) {
                Panel.Options -> copy(optionsMenuVisible = visible)
                Panel.QuickNavigation -> copy(quickNavigationMenuVisible = visible)
                Panel.Schedule -> copy(scheduleMenuVisible = visible)
                Panel.Log -> copy(logMenuVisible = visible)
                Panel.SendMessage -> copy(sendMessageMenuVisible = visible)
                Panel.Privacy -> copy(privacyValuesVisible = visible)
                Panel.Reminder -> copy(reminderValuesVisible = visible)
                Panel.Users -> copy(usersVisible = visible)
                Panel.WorkflowPipelines -> copy(workflowPipelinesVisible = visible)
                Panel.PipelineStages -> copy(pipelineStagesVisible = visible)
                Panel.PipelineLostReasons -> copy(pipelineLostReasonsVisible = visible)
                Panel.LeadSource -> copy(leadSourceValuesVisible = visible)
                Panel.LeadStatus -> copy(leadStatusValuesVisible = visible)
                Panel.LeadType -> copy(leadTypeValuesVisible = visible)
                Panel.LeadRating -> copy(leadRatingValuesVisible = visible)
                Panel.SuggestedProfilesOptions -> copy(suggestedProfilesOptionsMenuVisible = visible)
                Panel.ActivityOptions -> copy(activityOptionsMenuVisible = visible)
                Panel.MessageOptions -> copy(messageOptionsMenuVisible = visible)
                Panel.ChangePhoto -> copy(changePhotoMenuVisible = visible)
                Panel.NoAssignedEmails -> copy(noAssignedEmailsMessageVisible = visible)
                Panel.Duplicates -> copy(isDuplicatesVisible = visible)
                Panel.RemoveActivity -> copy(wantRemoveActivity = visible)
                Panel.RemoveContact -> copy(wantRemoveContact = visible)
                Panel.RemoveFromWorkflow -> copy(wantRemoveFromWorkflow = visible)
            }

        // The summary card shows the parts the dossier has, in this order.
        private fun SmartSummaryEntity.toSummaryFields(): List<Pair<SmartSummaryType, String>> =
            listOfNotNull(
                primaryJobs?.takeIf { it.isNotEmpty() }?.let { SmartSummaryType.Experience to it },
                importance?.takeIf { it.isNotEmpty() }?.let { SmartSummaryType.Influence to it },
                matchedKeywords?.takeIf { it.isNotEmpty() }?.let { SmartSummaryType.Keywords to it },
                location?.takeIf { it.isNotEmpty() }?.let { SmartSummaryType.Location to it },
                birthday?.takeIf { it.isNotEmpty() }?.let { SmartSummaryType.Birthday to it }
            )
    }

    // The checks run in order and the first match wins. The State is the one after the Reducer has
    // applied the effect.
    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? {
            // The contact after this effect, so a ContactLoaded is already visible here.
            val contact = state.contact
            return when {
                // Checked before any effect, so CloseScreen's NoEffect always yields BackClicked.
                wish == Wish.CloseScreen -> News.BackClicked
                // OpenScreen emits many effects, and only its first, LoadingStarted, matches here,
                // so the screen is announced once per OpenScreen.
                wish == Wish.OpenScreen && effect == Effect.LoadingStarted -> News.ContactScreenOpened
                // ContactDeleted only follows a confirmed ConfirmContactRemoving.
                effect == Effect.ContactDeleted -> News.DeleteContactClicked(state.contactId)
                effect == Effect.ContactSavedToPhoneBook -> News.ContactSavedToPhoneBook
                effect == Effect.ContactShared -> News.ContactShared
                // Owner and privacy come from the loaded contact, which ChangePrivacy requires
                // before it emits this effect.
                effect == Effect.CustomPrivacyRequested -> News.CustomPrivacyClicked(state.contactId, contact?.ownerId, contact?.privacy)
                effect == Effect.CustomStayInTouchRequested -> News.CustomStayInTouchClicked
                // A placed call becomes AddCallClicked only when a contact is loaded.
                effect is Effect.PhoneNumberCalled && contact != null -> News.AddCallClicked(contact, effect.phoneNumber)
                // The network is passed as its toString text. Accepted is checked first, so the
                // plain ProfileDecided case below is a decline.
                effect is Effect.ProfileDecided && effect.accepted -> News.SuggestedProfileAccepted(effect.profile.first.toString())
                effect is Effect.ProfileDecided -> News.SuggestedProfileDeclined(effect.profile.first.toString())
                // This must stay above the general case: a contact reloaded after a stage change
                // is reported as a workflow update instead.
                effect is Effect.ContactLoaded && wish is Wish.ChangePipelineStage -> News.ContactWorkflowUpdated(effect.contact)
                // Every other ContactLoaded is reported as ContactUpdated, except those from
                // OpenScreen and UpdateContact. Examples include a star toggle, a privacy change
                // or an accepted profile.
                effect is Effect.ContactLoaded && wish !is Wish.OpenScreen && wish !is Wish.UpdateContact -> News.ContactUpdated(effect.contact)
                // ShowActivity, SendEmail and ShowEmploymentCompany emit NoEffect in the Actor, so
                // they are matched by the wish alone.
                wish is Wish.ShowActivity -> News.ShowActivityClicked(wish.activityId, wish.nestedActivityId, wish.activityType, contact)
                wish is Wish.SendEmail -> News.SendEmailClicked(wish.email)
                // No News is sent when the wish has no company id.
                wish is Wish.ShowEmploymentCompany -> wish.contactId?.let { News.CompanyClicked(it) }
                // Each navigation wish emits exactly one MenusHidden, so its News goes out once.
                effect is Effect.MenusHidden -> navigationNews(wish, state, effect.fromLogMenu)
                else -> null
            }
        }

        // The wishes that open another screen, once their menu has closed.
        private fun navigationNews(wish: Wish, state: State, fromLogMenu: Boolean): News? {
            // Without a loaded contact, no navigation News is sent.
            val contact = state.contact ?: return null
            return when (wish) {
                Wish.AddNote -> News.AddNoteClicked(contact)
                // fromLogMenu becomes isCompleted, and no description is given.
                Wish.AddTask -> News.AddTaskClicked(contact, fromLogMenu, null)
                Wish.AddEvent -> News.AddEventClicked(contact)
                // Prefills the contact's first phone number, or none when it has no phones.
                Wish.AddCall -> News.AddCallClicked(contact, contact.phones.firstOrNull()?.value)
                Wish.AddDeal -> News.AddDealClicked(contact)
                is Wish.AddCustomActivity -> News.AddCustomActivityClicked(contact, wish.typeId, fromLogMenu)
                // Without e-mail addresses nothing is sent; the Actor showed the no-addresses
                // message instead.
                Wish.AddMessage -> if (contact.emails.isNotEmpty()) News.AddMessageClicked(contact) else null
                // Passes the State's pipelineId along with the contact.
                Wish.EditContact -> News.EditContactClicked(contact, state.pipelineId)
                // A contact without a name sends an empty string.
                Wish.ShowLickedContacts -> News.LickedContactsClicked(contact.name.orEmpty())
                Wish.ShowSocialInfo -> News.SocialInfoClicked(contact.id)
                Wish.ShowContactInfo -> News.ContactInfoClicked(contact.id)
                Wish.EditTags -> News.EditTagsClicked(contact.id, contact.tags)
                Wish.ShowInteractions -> News.InteractionsClicked(contact)
                Wish.ShowBio -> News.BioClicked(contact)
                // An empty parent company id sends nothing.
                Wish.ShowCompany -> contact.parentCompanyContactId.takeIf { it.isNotEmpty() }?.let { News.CompanyClicked(it) }
                Wish.ShowCompanyInfo -> News.CompanyInfoClicked(contact.companies)
                Wish.ShowFiles -> News.FilesClicked(contact.id)
                Wish.ShowWorkflows -> News.WorkflowsClicked(contact)
                is Wish.ShowWorkflowFields -> News.WorkflowFieldsClicked(contact, wish.workflow)
                is Wish.ConvertWorkflowToDeal -> News.ConvertWorkflowToDealClicked(contact)
                // Needs all three selected values; if any is missing, no News is sent.
                Wish.EditActivity -> activityNews(state) { id, nested, type -> News.EditActivityClicked(id, nested, type) }
                // Reply, reply-all and forward use the nested id of the selected message; with no
                // selection, no News is sent.
                Wish.ReplyToMessage -> state.selectedNestedActivityId?.let { News.ReplyMessageClicked(it) }
                Wish.ReplyAllToMessage -> state.selectedNestedActivityId?.let { News.ReplyAllMessageClicked(it) }
                Wish.ForwardMessage -> state.selectedNestedActivityId?.let { News.ForwardMessageClicked(it) }
                // A task made from a message always starts as not completed.
                Wish.CreateTaskFromMessage -> News.AddTaskClicked(contact, false, null)
                else -> null
            }
        }

        /**
         * Returns null as soon as any part of the selection is missing, so callers never build
         * News from a partial selection.
         */
        private fun activityNews(state: State, news: (String, String, ActivityType) -> News): News? {
            val id = state.selectedActivityId ?: return null
            val nested = state.selectedNestedActivityId ?: return null
            val type = state.selectedActivityType ?: return null
            return news(id, nested, type)
        }
    }

    private companion object {
        /**
         * The default for State.maxMergeContactCount, the limit chooseDuplicate enforces.
         */
        const val MAX_MERGE_CONTACT_COUNT = 3
        /**
         * How many items each of the three timeline requests asks for.
         */
        const val INTERACTIONS_LIMIT = 3
    }
}
