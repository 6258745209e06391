package com.prilelin.client.features.newdealdetails

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.NewDealRelatedContactEntity
import com.prilelin.client.domain.entities.NewDealStageEntity
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity

// Its nested Wish hierarchy lists the user intents the feature accepts and their data.
class NewDealDetailsFeature(
        private val screenId: String,
        private val isDetail: Boolean,
        private val showDeal: ShowDealUseCase,
        private val getStages: GetStagesUseCase,
        private val getCalendars: GetCalendarsUseCase,
        private val getActivityTypes: GetActivityTypesUseCase,
        private val getUsers: GetUsersUseCase,
        private val getActivities: GetActivitiesUseCase,
        private val getDealFields: GetDealFieldsUseCase,
        private val updateDeal: UpdateDealUseCase,
        private val getPipelines: GetPipelinesUseCase,
        private val winDeal: WinDealUseCase,
        private val unWinDeal: UnWinDealUseCase,
        private val getFileUploadUrl: GetFileUploadUrlUseCase,
        private val uploadFile: UploadFileUseCase,
        private val saveNote: SaveNoteUseCase,
        private val getChangeLogs: GetChangeLogsUseCase,
        private val saveTask: SaveTaskUseCase,
        private val saveMeeting: SaveMeetingUseCase,
        private val saveCall: SaveCallUseCase,
        private val removeDeal: RemoveDealUseCase,
        private val completeActivity: CompleteActivityUseCase,
        private val unCompleteActivity: UnCompleteActivityUseCase,
        private val quickEditDeal: QuickEditDealUseCase,
        private val markAs: MarkAsUseCase,
        private val unMarkAs: UnMarkAsUseCase,
        private val loseDeal: LoseDealUseCase,
        private val unLostDeal: UnLostDealUseCase,
        private val getContactById: GetContactByIdUseCase
) : BaseFeature<Wish, Wish, Effect, State, News>(
        initialState = State(isDetail = isDetail),
        wishToAction = { it },
        actor = ActorImpl(
                screenId = screenId,
                isDetail = isDetail,
                showDeal = showDeal,
                getStages = getStages,
                getCalendars = getCalendars,
                getActivityTypes = getActivityTypes,
                getUsers = getUsers,
                getActivities = getActivities,
                getDealFields = getDealFields,
                updateDeal = updateDeal,
                getPipelines = getPipelines,
                winDeal = winDeal,
                unWinDeal = unWinDeal,
                getFileUploadUrl = getFileUploadUrl,
                uploadFile = uploadFile,
                saveNote = saveNote,
                getChangeLogs = getChangeLogs,
                saveTask = saveTask,
                saveMeeting = saveMeeting,
                saveCall = saveCall,
                removeDeal = removeDeal,
                completeActivity = completeActivity,
                unCompleteActivity = unCompleteActivity,
                quickEditDeal = quickEditDeal,
                markAs = markAs,
                unMarkAs = unMarkAs,
                loseDeal = loseDeal,
                unLostDeal = unLostDeal,
                getContactById = getContactById
        ),
        reducer = ReducerImpl(
                screenId = screenId,
                isDetail = isDetail
        ),
        newsPublisher = NewsPublisherImpl(screenId = screenId)
) {

    // Because wishToAction is the identity, each Wish is handed unchanged to the actor as its
    // action, so any subclass added here reaches the actor and reducer directly with no mapping
    // step. Subclasses are plain classes or objects, not data classes, so two wishes with equal
    // fields are never equal and have no generated toString.
    sealed class Wish {
        /**
         * Carries no deal and relies on feature state, unlike RefreshDeal, which brings the deal
         * with it.
         */
        object LoadDeal : Wish()
        class RefreshDeal(val deal: NewDealEntity) : Wish()

        object UpdateDeal : Wish()
        /**
         * Contacts and tags are sent together in one wish rather than as two separate updates.
         */
        class UpdateDealRelatedData(val contacts: List<RelatedContactEntity>, val tags: List<TagEntity>) : Wish()

        class ChangeTextField(val fieldId: String, val value: String) : Wish()
        /**
         * A null value is allowed and is passed on as is.
         */
        class ChangeUserFieldValue(val value: String?) : Wish()

        object HideStages : Wish()
        object ShowStages : Wish()
        class ChangeStage(val stage: NewDealStageEntity) : Wish()

        object HideOwners : Wish()
        object ShowOwners : Wish()

        class ShowFieldValues(val fieldId: String) : Wish()
        object HideFieldValues : Wish()

        object ShowPrivacyTypes : Wish()
        object HidePrivacyTypes : Wish()
        class ChangePrivacy(val privacy: PrivacyType) : Wish()

        object ShowOptionsMenu : Wish()
        object HideOptionsMenu : Wish()

        class ChangeRelatedContacts(val contacts: List<RelatedContactEntity>) : Wish()

        object ShowDataFields : Wish()

        object EditTags : Wish()

        object ShowLogActivityMenu : Wish()
        object HideLogActivityMenu : Wish()

        object ShowScheduleActivityMenu : Wish()
        object HideScheduleActivityMenu : Wish()

        object LoadCalendars : Wish()
        object LoadActivityTypes : Wish()
        object LoadActivities : Wish()
        object LoadChangeLogs : Wish()
        object LoadDealFields : Wish()
        object LoadPipelines : Wish()
        object LoadUsers : Wish()
        /**
         * Every wish aimed at a single activity carries the same three values, activityId,
         * nestedActivityId and activityType; keep that triple together when adding another
         * activity wish.
         */
        class ShowActivity(val activityId: String, val nestedActivityId: String, val activityType: ActivityType) : Wish()

        class ShowActivityOptionsMenu(val activityId: String, val nestedActivityId: String, val activityType: ActivityType) : Wish()
        object HideActivityOptionsMenu : Wish()

        object HideActivityMenu : Wish()

        object WonDeal : Wish()
        object SkipWonReason : Wish()
        /**
         * amount and date are plain strings with no parsing or validation here, so an empty or
         * malformed value passes straight through to the actor.
         */
        class SaveWonReason(val amount: String, val date: String, val reason: String) : Wish()

        object LostDeal : Wish()
        object SkipLostReason : Wish()
        /**
         * As with the won reason, date arrives as an unparsed string.
         */
        class SaveLostReason(val date: String, val reason: String, val notes: String) : Wish()

        object UndoDeal : Wish()

        object DeleteDeal : Wish()

        /**
         * completedTime is carried as a string for both completing and uncompleting; the wish
         * itself does no parsing, so an empty or malformed value reaches the actor as is.
         */
        class CompleteActivity(val activityId: String, val nestedActivityId: String, val activityType: ActivityType, val completedTime: String) : Wish()
        class UnCompleteActivity(val activityId: String, val nestedActivityId: String, val activityType: ActivityType, val completedTime: String) : Wish()

        class MarkAsImportantActivity(val activityId: String, val nestedActivityId: String, val activityType: ActivityType) : Wish()
        class UnMarkAsImportantActivity(val activityId: String, val nestedActivityId: String, val activityType: ActivityType) : Wish()

        class UploadFile(val filePath: String) : Wish()

        object ShowInteractions : Wish()

        object ShowChangeLog : Wish()

        class ShowDealDataFields(val deal: NewDealEntity) : Wish()

        class ShowRelatedContactNote(val contact: NewDealRelatedContactEntity) : Wish()

        object ShowMoreLessRelatedContacts : Wish()

        class RemoveRelatedContactNote(val contact: NewDealRelatedContactEntity) : Wish()

        /**
         * The note is nullable, so null is a valid value to carry, separate from an empty string.
         */
        class ChangeRelatedContactNote(val contact: RelatedContactEntity, val note: String?) : Wish()

        class ShowUsers(val fieldId: String) : Wish()
        object HideUsers : Wish()

        object ConfirmActivityRemoving : Wish()

        object DeleteActivity : Wish()
        class SendEmail(val email: String) : Wish()
        class ShowContact(val contactId: String) : Wish()

        object CloseScreen : Wish()

        object EditDeal : Wish()

        object EditActivity : Wish()

        class ChangeTags(val tags: List<TagEntity>) : Wish()
    }

}
