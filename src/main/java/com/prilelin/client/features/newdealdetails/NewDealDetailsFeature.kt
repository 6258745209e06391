/*
 * Drives the deal details screen as an MVICore feature. Wishes from the view, the Bootstrapper and
 * the PostProcessor go to the Actor, which calls domain use cases and emits effects. The Reducer
 * folds each effect into one immutable State, and NewsPublisher turns some wishes and effects into
 * one-off news, mostly for navigation. Loading runs as a fixed chain: DealFieldsLoaded triggers
 * LoadDeal, DealLoaded triggers ShowDealDataFields, and DealDataFieldsLoaded triggers
 * LoadActivities, so field definitions reach State before the deal's data fields are built. Edits
 * to privacy, owner or data fields are reduced into State first and then saved by an UpdateDeal
 * wish, and each DealSaved reloads the change log.
 */
package com.prilelin.client.features.newdealdetails

import android.Manifest
import android.net.Uri
import android.os.Build
import androidx.activity.result.ActivityResultRegistryOwner
import com.badoo.mvicore.feature.BaseFeature
import com.jakewharton.rxrelay2.PublishRelay
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.datetime.getTodayDealDate
import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.ActivityTypeEntity
import com.prilelin.client.domain.entities.CalendarEntity
import com.prilelin.client.domain.entities.ChangeEntity
import com.prilelin.client.domain.entities.ChangeLogEntity
import com.prilelin.client.domain.entities.ChangeType
import com.prilelin.client.domain.entities.DirectionType
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.NoteEntity
import com.prilelin.client.domain.entities.NewDealPipelineEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldMemberEntity
import com.prilelin.client.domain.entities.NewDealPipelineTabEntity
import com.prilelin.client.domain.entities.NewDealPipelineTabMemberEntity
import com.prilelin.client.domain.entities.NewDealRelatedContactEntity
import com.prilelin.client.domain.entities.NewDealStageEntity
import com.prilelin.client.domain.entities.PrivacyEntity
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.ProceedingEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.entities.handleFieldType
import com.prilelin.client.domain.errors.DataLoadingError
import com.prilelin.client.domain.errors.StoragePermissionRequiredError
import com.prilelin.client.domain.usecases.ChooseFileUseCase
import com.prilelin.client.domain.usecases.DeleteActivityUseCase
import com.prilelin.client.domain.usecases.GetActivityUseCase
import com.prilelin.client.domain.usecases.GetAllUsersUseCase
import com.prilelin.client.domain.usecases.GetCalendarsUseCase
import com.prilelin.client.domain.usecases.GetCustomActivityTypesUseCase
import com.prilelin.client.domain.usecases.GetDealFieldsUseCase
import com.prilelin.client.domain.usecases.GetNewDealOverdueActivitiesUseCase
import com.prilelin.client.domain.usecases.GetNewDealPipelinesUseCase
import com.prilelin.client.domain.usecases.GetNewDealProceedingsUseCase
import com.prilelin.client.domain.usecases.LostNewDealUseCase
import com.prilelin.client.domain.usecases.UndoNewDealUseCase
import com.prilelin.client.domain.usecases.UpdateActivityCompletionUseCase
import com.prilelin.client.domain.usecases.UpdateActivityImportanceUseCase
import com.prilelin.client.domain.usecases.UpdateNewDealUseCase
import com.prilelin.client.domain.usecases.UploadNewDealFileUseCase
import com.prilelin.client.domain.usecases.WonNewDealUseCase
import com.prilelin.client.features.newdealdetails.NewDealDetailsFeature.Effect
import com.prilelin.client.features.newdealdetails.NewDealDetailsFeature.Effect.*
import com.prilelin.client.features.newdealdetails.NewDealDetailsFeature.News
import com.prilelin.client.features.newdealdetails.NewDealDetailsFeature.State
import com.prilelin.client.features.newdealdetails.NewDealDetailsFeature.Wish
import com.vanniktech.rxpermission.RxPermission
import io.reactivex.Observable
import io.reactivex.Observable.fromArray
import io.reactivex.Observable.just
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2
import com.prilelin.client.domain.entities.name
import com.prilelin.client.domain.entities.description
import com.prilelin.client.domain.entities.amount
import com.prilelin.client.domain.entities.probabilityPercentsOrDefault
import com.prilelin.client.domain.entities.expectedClose
import com.prilelin.client.domain.entities.actualClose
import com.prilelin.client.domain.entities.actualCloseDate
import com.prilelin.client.domain.entities.lostReason
import com.prilelin.client.domain.entities.lastStage
import com.prilelin.client.domain.entities.allRelatedContacts
import com.prilelin.client.domain.entities.isFinal
import com.prilelin.client.domain.entities.isWon
import com.prilelin.client.domain.entities.isLost

/**
 * Wires every use case into one Actor and uses Wish as both wish and action type through the
 * identity wishToAction. Wishes sent by the view, by the Bootstrapper and by the PostProcessor
 * therefore all reach the Actor unchanged. The Actor receives its constructor arguments in its own
 * parameter order, which differs from the order of this constructor's parameters.
 */
class NewDealDetailsFeature(
    initialState: State,
    getDealFieldsUseCase: GetDealFieldsUseCase,
    getPipelinesUseCase: GetNewDealPipelinesUseCase,
    getUsersUseCase: GetAllUsersUseCase,
    getActivityUseCase: GetActivityUseCase,
    winDealUseCase: WonNewDealUseCase,
    lostDealUseCase: LostNewDealUseCase,
    undoNewDealUseCase: UndoNewDealUseCase,
    deleteActivityUseCase: DeleteActivityUseCase,
    getCalendarsUseCase: GetCalendarsUseCase,
    getActivityTypesUseCase: GetCustomActivityTypesUseCase,
    getOverdueActivitiesUseCase: GetNewDealOverdueActivitiesUseCase,
    getProceedingsUseCase: GetNewDealProceedingsUseCase,
    updateActivityImportanceUseCase: UpdateActivityImportanceUseCase,
    updateActivityCompletionUseCase: UpdateActivityCompletionUseCase,
    chooseFileUseCase: ChooseFileUseCase,
    uploadFileUseCase: UploadNewDealFileUseCase,
    updateDealUseCase: UpdateNewDealUseCase,
    rxPermission: RxPermission
) : BaseFeature<Wish, Wish, Effect, State, News>(
    initialState = initialState,
    bootstrapper = Bootstrapper,
    wishToAction = { it },
    actor = Actor(
        getDealFieldsUseCase,
        getPipelinesUseCase,
        getUsersUseCase,
        getActivityUseCase,
        deleteActivityUseCase,
        winDealUseCase,
        lostDealUseCase,
        undoNewDealUseCase,
        getCalendarsUseCase,
        getActivityTypesUseCase,
        getOverdueActivitiesUseCase,
        getProceedingsUseCase,
        updateActivityImportanceUseCase,
        updateActivityCompletionUseCase,
        chooseFileUseCase,
        uploadFileUseCase,
        updateDealUseCase,
        rxPermission
    ),
    newsPublisher = NewsPublisher,
    reducer = Reducer,
    postProcessor = PostProcessor
) {


    // ACTIVITY_ITEM_COUNT is the page size for each of the overdue, pending and past requests.
    // CHANGE_LOG_ITEM_COUNT is the page size for the lifecycle request that feeds the change log.
    private companion object {
        const val ACTIVITY_ITEM_COUNT = 10
        const val CHANGE_LOG_ITEM_COUNT = 30
        const val MIN_RELATED_CONTACTS_VISIBLE_COUNT = 3
    }

    // Loads the reference data the screen needs as soon as the feature starts.
    object Bootstrapper : () -> Observable<out Wish> {
        /**
         * Of these five, only LoadDealFields leads on to loading the deal, through PostProcessor.
         * The other four only fill lookup lists and start with NoEffect, so they leave isLoading
         * alone.
         */
        override fun invoke(): Observable<Wish> = Observable.fromArray(
            Wish.LoadUsers,
            Wish.LoadPipelines,
            Wish.LoadDealFields,
            Wish.LoadCalendars,
            Wish.LoadActivityTypes
        )
    }

    // Holds the deal as loaded (deal) together with flattened copies of its values for display.
    // DealLoaded and DealSaved refresh these copies together. Privacy and owner edits update both
    // the copy and deal, so a following UpdateDeal sends them. Each visibility flag drives one
    // picker, menu or dialog. As an example of stageProgress, with four stages and the current one
    // second, it is (1 + 1) / 4 = 0.5; a stage not found in the list gives 0.
    data class State(
        val activityId: String,
        val dealId: String? = null,
        val name: String? = null,
        val description: String? = null,
        val privacy: PrivacyType = PrivacyType.Private,
        val stage: NewDealStageEntity? = null,
        val isFinal: Boolean = false,
        val actualCloseDate: String? = null,
        val isWon: Boolean = false,
        val isLost: Boolean = false,
        val lostReason: String? = null,
        val probability: String? = null,
        val pipelineId: String? = null,
        val amount: String? = null,
        val expectedCloseDate: String? = null,
        val closedDate: String? = null,
        val assignedTo: UserEntity? = null,
        val deal: NewDealEntity? = null,
        val relatedContacts: List<RelatedContactEntity> = emptyList(),
        val tags: List<TagEntity> = emptyList(),
        val users: List<UserEntity> = emptyList(),
        val calendars: List<CalendarEntity> = emptyList(),
        val activityTypes: List<ActivityTypeEntity> = emptyList(),
        val overdueActivities: List<ActivityEntity> = emptyList(),
        val pendingProceedings: List<ProceedingEntity> = emptyList(),
        val pastProceedings: List<ProceedingEntity> = emptyList(),
        val fields: List<NewDealPipelineTabEntity> = emptyList(),
        val standardFields: List<NewDealPipelineFieldEntity> = emptyList(),
        val dataFields: List<NewDealPipelineFieldEntity> = emptyList(),
        val pipelines: List<NewDealPipelineEntity> = emptyList(),
        val changeLogs: List<ChangeLogEntity> = emptyList(),
        val moreRelatedContactsShown: Boolean = false,
        val optionsMenuVisible: Boolean = false,
        val stagesVisible: Boolean = false,
        val wonReasonVisible: Boolean = false,
        val lostReasonVisible: Boolean = false,
        val scheduleMenuVisible: Boolean = false,
        val logMenuVisible: Boolean = false,
        val fileAttachedSuccessfulVisible: Boolean = false,
        val selectedActivityId: String? = null,
        val selectedNestedActivityId: String? = null,
        val selectedActivityType: ActivityType? = null,
        val activityOptionsMenuVisible: Boolean = false,
        val messageOptionsMenuVisible: Boolean = false,
        val canRemoveThreadOrMessage: Boolean = false,
        val wantRemoveActivity: Boolean = false,
        val selectedFieldId: String? = null,
        val selectedFieldValues: List<String> = emptyList(),
        val fieldValuesVisible: Boolean = false,
        val usersVisible: Boolean = false,
        val privacyTypesVisible: Boolean = false,
        val ownersVisible: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null,
        val overdueActivityTypes: List<String> = emptyList(),
        val proceedingsActivityTypes: List<String> = emptyList()
    ) {
        // The stages and lost reasons offered for this deal are those of its pipeline.
        val stages: List<NewDealStageEntity>
            get() = pipelines.firstOrNull { it.pipelineId == pipelineId }?.stages.orEmpty()

        // Keeps only the text of each lost reason. Like stages, this list stays empty until
        // pipelines are loaded, and also when pipelineId matches none of them.
        val lostReasons: List<String>
            get() = pipelines.firstOrNull { it.pipelineId == pipelineId }?.lostReasons.orEmpty().map { it.text }

        // How far the current stage is along the pipeline's stages, from 0 to 1.
        val stageProgress: Float
            get() = stages.indexOfFirst { it.stageId == stage?.stageId }
                .takeIf { it >= 0 && stages.isNotEmpty() }
                ?.let { (it + 1).toFloat() / stages.size } ?: 0f

        // The first related contacts show until the rest are asked for.
        val visibleRelatedContacts: List<RelatedContactEntity>
            get() = if (moreRelatedContactsShown) relatedContacts else relatedContacts.take(MIN_RELATED_CONTACTS_VISIBLE_COUNT)

        // True only when there are more than MIN_RELATED_CONTACTS_VISIBLE_COUNT contacts. With 5
        // contacts it is true, and visibleRelatedContacts holds the first 3 until
        // moreRelatedContactsShown is set; with 3 or fewer it is false and all of them show.
        val showMoreRelatedContactsVisible: Boolean
            get() = relatedContacts.size > MIN_RELATED_CONTACTS_VISIBLE_COUNT

        // The note of an activity in the overdue, pending or past lists, when it has one.
        fun getNoteByActivityId(activityId: String): NoteEntity? =
            overdueActivities.firstOrNull { it.activityId == activityId }?.details?.note
                ?: (pendingProceedings + pastProceedings).firstOrNull {
                    // A proceeding matches either through the activity it wraps or through its own
                    // id. Overdue activities are searched before proceedings, and the first match
                    // wins.
                    it.details.activity?.activityId == activityId || it.proceedingId == activityId
                }?.details?.note
    }

    // Because wishToAction is the identity, wishes double as actions. Besides user input,
    // PostProcessor dispatches several of them: LoadDeal, ShowDealDataFields, LoadActivities,
    // LoadChangeLogs, UpdateDeal, UpdateDealRelatedData, UploadFile, and the Hide and Cancel
    // wishes that close menus and dialogs.
    sealed class Wish {
        /**
         * Loads the deal through the activity identified by State.activityId. PostProcessor sends
         * it once field definitions are in State, because the deal is given the standard fields
         * stored there.
         */
        object LoadDeal : Wish()
        /**
         * Takes a deal updated elsewhere and handles it as if it had just been saved, so the
         * change log reloads and DealSaved news is published.
         */
        class RefreshDeal(val deal: NewDealEntity) : Wish()

        /**
         * Saves the loaded deal together with the current data fields. PostProcessor sends it
         * after field, privacy and owner edits have been reduced into State.
         */
        object UpdateDeal : Wish()
        /**
         * Saves the given contacts and tags together. PostProcessor sends it after either list
         * changes, taking the other list from State.
         */
        class UpdateDealRelatedData(val contacts: List<RelatedContactEntity>, val tags: List<TagEntity>) : Wish()

        /**
         * Writes the text into the data field with this id. The save follows through
         * FieldsUpdated.
         */
        class ChangeTextField(val fieldId: String, val value: String) : Wish()
        /**
         * Sets the chosen user id into the field stored as selectedFieldId. A null value is stored
         * as a single empty string.
         */
        class ChangeUserFieldValue(val value: String?) : Wish()

        object HideStages : Wish()
        object ShowStages : Wish()
        /**
         * A stage whose role is won or lost opens the matching reason dialog instead of saving;
         * any other stage is saved at once.
         */
        class ChangeStage(val stage: NewDealStageEntity) : Wish()

        object HideOwners : Wish()
        object ShowOwners : Wish()

        /**
         * Opens the value picker for a field and keeps its id as selectedFieldId for the
         * ChangeFieldValue that follows.
         */
        class ShowFieldValues(val fieldId: String) : Wish()
        object HideFieldValues : Wish()

        object ShowPrivacyTypes : Wish()
        object HidePrivacyTypes : Wish()
        class ChangePrivacy(val privacy: PrivacyType) : Wish()

        object ShowOptionsMenu : Wish()
        object HideOptionsMenu : Wish()

        /**
         * Replaces the related contacts in State; the save follows through RelatedContactsChanged.
         */
        class ChangeRelatedContacts(val contacts: List<RelatedContactEntity>) : Wish()

        /**
         * Produces only news, carrying the screen's activity id.
         */
        object ShowDataFields : Wish()

        /**
         * Produces only news, carrying the deal's current tags.
         */
        object EditTags : Wish()

        object ShowLogActivityMenu : Wish()
        object HideLogActivityMenu : Wish()

        object ShowScheduleActivityMenu : Wish()
        object HideScheduleActivityMenu : Wish()

        /**
         * LoadCalendars, LoadActivityTypes, LoadUsers and LoadPipelines come from the Bootstrapper
         * and only fill lookup lists in State.
         */
        object LoadCalendars : Wish()
        object LoadActivityTypes : Wish()
        /**
         * Loads the overdue, pending, past and change log lists in parallel. It does nothing until
         * a deal has set dealId.
         */
        object LoadActivities : Wish()
        object LoadChangeLogs : Wish()
        object LoadDealFields : Wish()
        object LoadPipelines : Wish()
        object LoadUsers : Wish()
        /**
         * Produces only news. activityId identifies the item in the local lists, while
         * nestedActivityId is the id that the delete, completion and importance use cases receive.
         */
        class ShowActivity(val activityId: String, val nestedActivityId: String, val activityType: ActivityType) : Wish()

        /**
         * Stores the item as the selection, so that EditActivity and ConfirmActivityRemoving can
         * act on it after the menu closes.
         */
        class ShowActivityOptionsMenu(val activityId: String, val nestedActivityId: String, val activityType: ActivityType) : Wish()
        object HideActivityOptionsMenu : Wish()

        /**
         * Closes both the schedule menu and the log menu. PostProcessor sends it after any add
         * from those menus.
         */
        object HideActivityMenu : Wish()

        object WonDeal : Wish()
        object SkipWonReason : Wish()
        /**
         * Closes the deal as won with the given values. SkipWonReason does the same with no
         * reason, no amount and today's date.
         */
        class SaveWonReason(val amount: String, val date: String, val reason: String) : Wish()

        object LostDeal : Wish()
        object SkipLostReason : Wish()
        /**
         * Closes the deal as lost with the given values. SkipLostReason does the same with no
         * reason, no notes and today's date.
         */
        class SaveLostReason(val date: String, val reason: String, val notes: String) : Wish()

        /**
         * Reopens the deal; the result is reloaded as DealLoaded.
         */
        object UndoDeal : Wish()

        /**
         * The Actor deletes the deal directly; no confirmation step is involved, unlike the one
         * for activities.
         */
        object DeleteDeal : Wish()

        /**
         * Sets completion on the server for nestedActivityId, then flips the completion of the
         * item with activityId in the local lists.
         */
        class CompleteActivity(val activityId: String, val nestedActivityId: String, val activityType: ActivityType, val completedTime: String) : Wish()
        /**
         * Clears completion on the server. Locally, completedTime is used only when the item shows
         * no completion time; in that case it is set rather than cleared.
         */
        class UnCompleteActivity(val activityId: String, val nestedActivityId: String, val activityType: ActivityType, val completedTime: String) : Wish()

        /**
         * Both this wish and the unmark wish flip the flag locally after the server call instead
         * of setting a fixed value.
         */
        class MarkAsImportantActivity(val activityId: String, val nestedActivityId: String, val activityType: ActivityType) : Wish()
        class UnMarkAsImportantActivity(val activityId: String, val nestedActivityId: String, val activityType: ActivityType) : Wish()

        /**
         * Sent by PostProcessor after FileChosen, carrying the chosen path.
         */
        class UploadFile(val filePath: String) : Wish()

        object ShowInteractions : Wish()

        object ShowChangeLog : Wish()

        /**
         * Sent by PostProcessor with the deal from DealLoaded.
         */
        class ShowDealDataFields(val deal: NewDealEntity) : Wish()

        /**
         * Produces only news for the given related contact entry.
         */
        class ShowRelatedContactNote(val contact: NewDealRelatedContactEntity) : Wish()

        /**
         * Toggles between showing the first few related contacts and showing all of them.
         */
        object ShowMoreLessRelatedContacts : Wish()

        /**
         * Removes each related contact that matches this entry from State. The save follows
         * through RelatedContactsChanged.
         */
        class RemoveRelatedContactNote(val contact: NewDealRelatedContactEntity) : Wish()

        /**
         * Saves the note onto the deal's matching related contact entry at once, without a local
         * change first.
         */
        class ChangeRelatedContactNote(val contact: RelatedContactEntity, val note: String?) : Wish()

        /**
         * Opens the user picker for a user data field and keeps the field id as selectedFieldId.
         */
        class ShowUsers(val fieldId: String) : Wish()
        object HideUsers : Wish()

        /**
         * Deletes the item selected in the activity options menu. DeleteActivity only opens this
         * confirmation.
         */
        object ConfirmActivityRemoving : Wish()

        object DeleteActivity : Wish()
        class SendEmail(val email: String) : Wish()
        class ShowContact(val contactId: String) : Wish()

        /**
         * Produces only News.BackClicked.
         */
        object CloseScreen : Wish()

        object EditDeal : Wish()

        object EditActivity : Wish()

        class ChangeTags(val tags: List<TagEntity>) : Wish()
        /**
         * Applies to the field stored as selectedFieldId.
         */
        class ChangeFieldValue(val value: String): Wish()
        /**
         * A null user clears the owner.
         */
        class ChangeOwner(val user: UserEntity?): Wish()
        object AddRelatedContact: Wish()
        object AddNote: Wish()
        object AddEvent: Wish()
        object AddCall: Wish()
        class AddCustomActivity(
            val typeId: String
        ): Wish()
        object AddMessage: Wish()
        object AddTask: Wish()
        object CancelActivityRemoving: Wish()
        /**
         * Carries the registry owner that the file picker is launched from. Below Android 11,
         * storage permissions are checked before the picker opens.
         */
        class AttachFile(val registryOwner: ActivityResultRegistryOwner): Wish()
        /**
         * Closes the won reason dialog. PostProcessor sends it after a save or a skip.
         */
        object CancelWonReason: Wish()
        object CancelLostReason: Wish()
    }

    // Every effect is reduced into State, and a few also drive PostProcessor or NewsPublisher.
    // NoEffect, which many streams start with, leaves State unchanged. It still gives
    // PostProcessor and NewsPublisher a pass for the wish that caused it.
    sealed class Effect {
        object ActivityMenuHidden : Effect()
        object ActivityOptionsMenuHidden : Effect()

        /**
         * Reducer stores the three values as the selection and picks which menu to show from
         * activityType.
         */
        class ActivityOptionsMenuShown(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType
        ) : Effect()

        object ActivityRemovingConfirmationHidden : Effect()
        object ActivityRemovingConfirmationShown : Effect()

        /**
         * Custom activity types, as returned by the use case.
         */
        class ActivityTypeLoaded(val types: List<ActivityTypeEntity>) : Effect()
        class CalendarsLoaded(val calendars: List<CalendarEntity>) : Effect()
        class ChangeLogsLoaded(val changeLogs: List<ChangeLogEntity>) : Effect()

        /**
         * Resets error to null.
         */
        object ClearErrors : Effect()

        /**
         * Only the deal's fields that have values. This effect also ends loading, and
         * PostProcessor follows it with LoadActivities.
         */
        class DealDataFieldsLoaded(val fields: List<NewDealPipelineFieldEntity>) : Effect()

        object DealDeleted : Effect()

        /**
         * Tabs flattened across all pipelines, plus the standard fields. The standard fields are
         * later copied into each deal the Actor receives.
         */
        class DealFieldsLoaded(
            val fields: List<NewDealPipelineTabEntity>,
            val standardFields: List<NewDealPipelineFieldEntity>
        ) : Effect()

        /**
         * Refreshes every deal value in State, including won, lost and close data, and triggers
         * the data field rebuild.
         */
        class DealLoaded(val deal: NewDealEntity) : Effect()
        /**
         * Refreshes fewer deal values than DealLoaded and triggers a change log reload.
         */
        class DealSaved(val deal: NewDealEntity) : Effect()
        /**
         * Stores the error and ends loading.
         */
        class ErrorOccurred(val error: Throwable) : Effect()

        object FieldValuesHidden : Effect()
        /**
         * Opens the value picker, storing the field id and the values offered.
         */
        class FieldValuesShown(val fieldId: String, val values: List<String>) : Effect()

        /**
         * Replaces dataFields and hides both field pickers. PostProcessor follows it with
         * UpdateDeal.
         */
        class FieldsUpdated(val fields: List<NewDealPipelineFieldEntity>) : Effect()

        object FileAttachedMessageHidden : Effect()
        object FileAttachedMessageShown : Effect()

        /**
         * Leaves State as it is; PostProcessor turns it into UploadFile.
         */
        class FileChosen(val filePath: String) : Effect()

        /**
         * Sets isLoading. The flag is cleared by ErrorOccurred, DealDataFieldsLoaded, DealLoaded,
         * FileAttachedMessageShown and DealDeleted.
         */
        object LoadingStarted : Effect()

        object LogActivityMenuHidden : Effect()
        object LogActivityMenuShown : Effect()

        object LostReasonCanceled : Effect()
        object LostReasonShown : Effect()

        object MoreRelatedContactsHidden : Effect()
        object MoreRelatedContactsShown : Effect()

        object NoEffect : Effect()

        object OptionsMenuHidden : Effect()
        object OptionsMenuShown : Effect()

        /**
         * This effect and the two proceeding effects each replace a whole list, so local edits
         * emit the full edited list.
         */
        class OverdueActivitiesShown(val activities: List<ActivityEntity>) : Effect()

        /**
         * Null clears the owner. The deal copy in State is updated too, for the save that follows.
         */
        class OwnerChanged(val user: UserEntity?) : Effect()

        object OwnersHidden : Effect()
        object OwnersShown : Effect()

        class PastProceedingsShown(val proceedings: List<ProceedingEntity>) : Effect()
        class PendingProceedingsShown(val proceedings: List<ProceedingEntity>) : Effect()

        /**
         * Holds only the pipelines marked available.
         */
        class PipelinesLoaded(val pipelines: List<NewDealPipelineEntity>) : Effect()

        class PrivacyChanged(val privacy: PrivacyType) : Effect()

        object PrivacyTypesHidden : Effect()
        object PrivacyTypesShown : Effect()

        /**
         * Replaces the contacts in State. PostProcessor follows it with a save of contacts and
         * tags.
         */
        class RelatedContactsChanged(val contacts: List<RelatedContactEntity>) : Effect()

        object ScheduleActivityMenuHidden : Effect()
        object ScheduleActivityMenuShown : Effect()

        object StagesHidden : Effect()
        object StagesShown : Effect()

        /**
         * Replaces the tags in State. PostProcessor follows it with a save of contacts and tags.
         */
        class TagsChanged(val tags: List<TagEntity>) : Effect()

        object UsersHidden : Effect()
        class UsersLoaded(val users: List<UserEntity>) : Effect()
        /**
         * Opens the user picker for this field id.
         */
        class UsersShown(val fieldId: String) : Effect()

        object WonReasonCanceled : Effect()
        object WonReasonShown : Effect()
    }

    // One-off events for the view, mostly navigation. Branches in NewsPublisher that need
    // state.deal publish nothing while no deal is loaded.
    sealed class News {

        class DealLoaded(
            val deal: NewDealEntity
        ) : News()

        class DealSaved(
            val deal: NewDealEntity
        ) : News()

        object DealDeleted : News()

        object BackClicked : News()

        class ShowContactClicked(
            val contactId: String
        ) : News()

        class ShowRelatedContactNoteClicked(
            val contact: NewDealRelatedContactEntity
        ) : News()

        /**
         * note is the text of the item's note, looked up in the three local lists; it is null when
         * the item has none.
         */
        class ShowActivityClicked(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType,
            val deal: NewDealEntity?,
            val note: String?
        ) : News()

        /**
         * Built from the stored selection, not from wish arguments.
         */
        class EditActivityClicked(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType,
            val deal: NewDealEntity?,
            val note: String?
        ) : News()

        /**
         * NewsPublisher passes whether the log menu is open as isCompleted and null as
         * description.
         */
        class AddTaskClicked(
            val deal: NewDealEntity,
            val isCompleted: Boolean,
            val description: String?
        ) : News()

        class AddEventClicked(
            val deal: NewDealEntity
        ) : News()

        /**
         * NewsPublisher passes null as phoneNumber.
         */
        class AddCallClicked(
            val deal: NewDealEntity,
            val phoneNumber: String?
        ) : News()

        class AddMessageClicked(
            val deal: NewDealEntity
        ) : News()

        class AddCustomActivityClicked(
            val deal: NewDealEntity,
            val typeId: String,
            val isCompleted: Boolean
        ) : News()

        class AddNoteClicked(
            val deal: NewDealEntity
        ) : News()

        /**
         * NewsPublisher falls back to empty values when no deal is loaded.
         */
        class EditTagsClicked(
            val dealId: String,
            val tags: List<TagEntity>
        ) : News()

        /**
         * Carries the screen's activity id, not the deal id.
         */
        class EditClicked(
            val activityId: String
        ) : News()

        class InteractionsClicked(
            val deal: NewDealEntity
        ) : News()

        /**
         * Carries the screen's activity id, not the deal id.
         */
        class DataFieldsClicked(
            val activityId: String
        ) : News()

        class AddRelatedContactClicked(
            val relatedContacts: List<RelatedContactEntity>
        ) : News()

        class ChangeLogClicked(
            val activityId: String,
            val deal: NewDealEntity
        ) : News()

        class SendEmailClicked(
            val email: String
        ) : News()
    }

    // Turns wishes and effects into one-off news for the view; wishes are checked before effects.
    object NewsPublisher : Function3<Wish, Effect, State, News?> {
        /**
         * Wish branches come first, and for each of them the Actor returns a NoEffect stream, so
         * the effect does not decide these cases. A branch built from state.deal yields null while
         * the deal is missing, and then no news is published.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): News? = when {
            wish == Wish.CloseScreen -> {
                News.BackClicked
            }
            wish == Wish.EditDeal -> {
                News.EditClicked(state.activityId)
            }
            wish is Wish.ShowContact -> {
                News.ShowContactClicked(wish.contactId)
            }
            wish == Wish.AddNote -> {
                state.deal?.let { deal ->
                    News.AddNoteClicked(deal)
                }
            }
            wish == Wish.AddTask -> {
                // isCompleted is whether the log menu is open. A task started from the log menu is
                // therefore marked completed, and one started from the schedule menu is not.
                state.deal?.let { deal ->
                    News.AddTaskClicked(deal, state.logMenuVisible, null)
                }
            }
            wish == Wish.AddEvent -> {
                state.deal?.let { deal ->
                    News.AddEventClicked(deal)
                }
            }
            wish == Wish.AddCall -> {
                state.deal?.let { deal ->
                    News.AddCallClicked(deal, null)
                }
            }
            wish is Wish.AddCustomActivity -> {
                // The same rule as for tasks: the log menu makes the new custom activity a
                // completed one.
                state.deal?.let { deal ->
                    News.AddCustomActivityClicked(deal, wish.typeId, state.logMenuVisible)
                }
            }
            wish == Wish.AddMessage -> {
                state.deal?.let { deal ->
                    News.AddMessageClicked(deal)
                }
            }
            // Unlike the other deal branches, this one always yields news, using fallback values
            // when no deal is loaded.
            wish == Wish.EditTags -> {
                News.EditTagsClicked(
                    dealId = state.dealId ?: "",
                    tags = state.deal?.tags ?: emptyList()
                )
            }
            wish == Wish.ShowInteractions -> {
                state.deal?.let { deal ->
                    News.InteractionsClicked(deal)
                }
            }
            wish == Wish.ShowDataFields -> {
                News.DataFieldsClicked(state.activityId)
            }
            wish is Wish.ShowRelatedContactNote -> {
                News.ShowRelatedContactNoteClicked(wish.contact)
            }
            wish == Wish.AddRelatedContact -> {
                News.AddRelatedContactClicked(
                    relatedContacts = state.deal?.relatedContacts ?: emptyList()
                )
            }
            // The note is found by activityId across the overdue, pending and past lists.
            wish is Wish.ShowActivity -> {
                News.ShowActivityClicked(
                    activityId = wish.activityId,
                    nestedActivityId = wish.nestedActivityId,
                    activityType = wish.activityType,
                    deal = state.deal,
                    note = state.getNoteByActivityId(wish.activityId)?.note
                )
            }
            wish is Wish.EditActivity -> {
                val activityId = state.selectedActivityId
                val nestedActivityId = state.selectedNestedActivityId
                val activityType = state.selectedActivityType
                // Needs the selection stored by ActivityOptionsMenuShown. If any part of it is
                // null, no news is sent.
                if (activityId != null && nestedActivityId != null && activityType != null) {
                    News.EditActivityClicked(
                        activityId = activityId,
                        nestedActivityId = nestedActivityId,
                        activityType = activityType,
                        deal = state.deal,
                        note = state.getNoteByActivityId(activityId)?.note
                    )
                } else {
                    null
                }
            }
            wish is Wish.ShowChangeLog -> {
                state.deal?.let { deal ->
                    News.ChangeLogClicked(state.activityId, deal)
                }
            }
            wish is Wish.SendEmail -> {
                News.SendEmailClicked(wish.email)
            }
            // Effect branches are reached only by wishes not matched above. For example,
            // SaveWonReason emits DealLoaded, which becomes News.DealLoaded here.
            effect is Effect.DealLoaded -> {
                News.DealLoaded(effect.deal)
            }
            effect is Effect.DealSaved -> {
                News.DealSaved(effect.deal)
            }
            effect is Effect.DealDeleted -> {
                News.DealDeleted
            }
            else -> null
        }
    }

    // Chooses the follow-up wish; effects are checked before wishes.
    object PostProcessor : Function3<Wish, Effect, State, Wish?> {
        /**
         * Effect branches come first, so an effect that starts a follow-up wins over the wish that
         * caused it. For example, SaveWonReason's LoadingStarted maps to CancelWonReason, while
         * its DealLoaded maps to ShowDealDataFields. This runs for each effect, so a wish whose
         * stream emits several unmatched effects gets its follow-up each time: DeleteDeal's
         * LoadingStarted and DealDeleted each yield HideOptionsMenu.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): Wish? = when {
            // This is the load chain: fields, then deal, then data fields, then activities. Each
            // step reads from State what the previous step put there.
            effect is Effect.DealFieldsLoaded -> {
                Wish.LoadDeal
            }
            effect is Effect.DealLoaded -> {
                Wish.ShowDealDataFields(effect.deal)
            }
            effect is Effect.DealDataFieldsLoaded -> {
                Wish.LoadActivities
            }
            effect is Effect.FileChosen -> {
                Wish.UploadFile(effect.filePath)
            }
            // The other list is read from State after reduction, so both lists reach the save.
            effect is Effect.RelatedContactsChanged -> {
                Wish.UpdateDealRelatedData(effect.contacts, state.tags)
            }
            effect is Effect.TagsChanged -> {
                Wish.UpdateDealRelatedData(state.relatedContacts, effect.tags)
            }
            // Every save reloads the change log, so the new changes appear in it.
            effect is Effect.DealSaved -> {
                Wish.LoadChangeLogs
            }
            // FieldsUpdated, PrivacyChanged and OwnerChanged have already been reduced into
            // dataFields or deal, which UpdateDeal reads from State.
            effect is Effect.FieldsUpdated -> {
                Wish.UpdateDeal
            }
            effect is Effect.PrivacyChanged -> {
                Wish.UpdateDeal
            }
            effect is Effect.OwnerChanged -> {
                Wish.UpdateDeal
            }
            wish is Wish.ChangeFieldValue -> {
                Wish.HideFieldValues
            }
            wish is Wish.ChangeUserFieldValue -> {
                Wish.HideUsers
            }
            // After an add from the schedule or log menu, both menus are closed.
            wish == Wish.AddTask -> {
                Wish.HideActivityMenu
            }
            wish == Wish.AddEvent -> {
                Wish.HideActivityMenu
            }
            wish == Wish.AddCall -> {
                Wish.HideActivityMenu
            }
            wish is Wish.AddCustomActivity -> {
                Wish.HideActivityMenu
            }
            // Actions taken from the options menu close it.
            wish == Wish.WonDeal -> {
                Wish.HideOptionsMenu
            }
            wish == Wish.LostDeal -> {
                Wish.HideOptionsMenu
            }
            wish == Wish.UndoDeal -> {
                Wish.HideOptionsMenu
            }
            wish is Wish.AttachFile -> {
                Wish.HideOptionsMenu
            }
            wish == Wish.DeleteDeal -> {
                Wish.HideOptionsMenu
            }
            // Saving or skipping a reason closes its dialog.
            wish is Wish.SaveWonReason -> {
                Wish.CancelWonReason
            }
            wish == Wish.SkipWonReason -> {
                Wish.CancelWonReason
            }
            wish is Wish.SaveLostReason -> {
                Wish.CancelLostReason
            }
            wish == Wish.SkipLostReason -> {
                Wish.CancelLostReason
            }
            // Editing or asking to delete an activity closes its options menu; the selection stays
            // in State.
            wish == Wish.EditActivity -> {
                Wish.HideActivityOptionsMenu
            }
            wish == Wish.DeleteActivity -> {
                Wish.HideActivityOptionsMenu
            }
            // Confirming closes the confirmation dialog while the delete runs.
            wish == Wish.ConfirmActivityRemoving -> {
                Wish.CancelActivityRemoving
            }
            else -> null
        }
    }

    // The when is exhaustive over Effect, so every new effect needs a branch here. The input State
    // is never changed; each branch returns a copy.
    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect) = when (effect) {
            Effect.NoEffect -> state
            // DealSaved does not touch isLoading, so a save never clears a flag set by an earlier
            // load.
            Effect.LoadingStarted -> state.copy(isLoading = true)
            is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
            is Effect.UsersLoaded -> state.copy(users = effect.users)
            is Effect.CalendarsLoaded -> state.copy(calendars = effect.calendars)
            is Effect.PipelinesLoaded -> state.copy(pipelines = effect.pipelines)
            is Effect.DealFieldsLoaded -> state.copy(fields = effect.fields, standardFields = effect.standardFields)
            is Effect.DealDataFieldsLoaded -> state.copy(dataFields = effect.fields, isLoading = false)
            is Effect.DealLoaded -> {
                // Copies every displayed value from the deal, including won, lost and close data,
                // and ends loading. Win, loss and undo all end in DealLoaded, so this is what
                // refreshes the screen after them.
                state.copy(
                    deal = effect.deal,
                    dealId = effect.deal.dealId,
                    name = effect.deal.name,
                    description = effect.deal.description,
                    privacy = effect.deal.privacy.privacyType,
                    pipelineId = effect.deal.stageTransitions.pipelineId,
                    stage = effect.deal.lastStage,
                    isFinal = effect.deal.isFinal,
                    isWon = effect.deal.isWon,
                    isLost = effect.deal.isLost,
                    lostReason = effect.deal.lostReason,
                    actualCloseDate = effect.deal.actualCloseDate,
                    probability = effect.deal.probabilityPercentsOrDefault,
                    amount = effect.deal.amount,
                    expectedCloseDate = effect.deal.expectedClose,
                    closedDate = effect.deal.actualClose,
                    assignedTo = effect.deal.owner,
                    relatedContacts = effect.deal.relatedContacts,
                    tags = effect.deal.tags,
                    isLoading = false
                )
            }
            is Effect.DealSaved -> {
                // Leaves isWon, isLost, lostReason, actualCloseDate and isLoading as they were;
                // only DealLoaded changes those.
                state.copy(
                    deal = effect.deal,
                    dealId = effect.deal.dealId,
                    name = effect.deal.name,
                    description = effect.deal.description,
                    privacy = effect.deal.privacy.privacyType,
                    pipelineId = effect.deal.stageTransitions.pipelineId,
                    stage = effect.deal.lastStage,
                    isFinal = effect.deal.isFinal,
                    probability = effect.deal.probabilityPercentsOrDefault,
                    amount = effect.deal.amount,
                    expectedCloseDate = effect.deal.expectedClose,
                    closedDate = effect.deal.actualClose,
                    assignedTo = effect.deal.owner,
                    relatedContacts = effect.deal.relatedContacts,
                    tags = effect.deal.tags
                )
            }
            is Effect.OverdueActivitiesShown -> state.copy(overdueActivities = effect.activities)
            is Effect.PendingProceedingsShown -> state.copy(pendingProceedings = effect.proceedings)
            is Effect.PastProceedingsShown -> state.copy(pastProceedings = effect.proceedings)
            is Effect.ChangeLogsLoaded -> state.copy(changeLogs = effect.changeLogs)
            is Effect.ActivityTypeLoaded -> state.copy(activityTypes = effect.types)
            is Effect.ActivityOptionsMenuShown -> state.copy(
                selectedActivityId = effect.activityId,
                selectedNestedActivityId = effect.nestedActivityId,
                selectedActivityType = effect.activityType,
                activityOptionsMenuVisible = effect.activityType != ActivityType.Message && effect.activityType != ActivityType.DealThread,
                messageOptionsMenuVisible = effect.activityType == ActivityType.Message || effect.activityType == ActivityType.DealThread,
                canRemoveThreadOrMessage = effect.activityType != ActivityType.DealThread
            )
            is Effect.RelatedContactsChanged -> state.copy(relatedContacts = effect.contacts)
            is Effect.TagsChanged -> state.copy(tags = effect.tags)
            // Hides both option menus but keeps the selected item, which EditActivity and
            // ConfirmActivityRemoving still read. For ActivityOptionsMenuShown: a Message item
            // shows the message menu with removal allowed, a DealThread item shows it without
            // removal, and any other type shows the activity menu.
            Effect.ActivityOptionsMenuHidden -> state.copy(activityOptionsMenuVisible = false, messageOptionsMenuVisible = false)
            Effect.ActivityRemovingConfirmationShown -> state.copy(wantRemoveActivity = true)
            Effect.ActivityRemovingConfirmationHidden -> state.copy(wantRemoveActivity = false)
            Effect.ActivityMenuHidden -> state.copy(scheduleMenuVisible = false, logMenuVisible = false)
            Effect.OptionsMenuShown -> state.copy(optionsMenuVisible = true)
            Effect.OptionsMenuHidden -> state.copy(optionsMenuVisible = false)
            // Opening the stage picker closes the options menu.
            Effect.StagesShown -> state.copy(optionsMenuVisible = false, stagesVisible = true)
            Effect.StagesHidden -> state.copy(stagesVisible = false)
            // The won and lost dialogs replace the stage picker they are opened from.
            Effect.WonReasonShown -> state.copy(stagesVisible = false, wonReasonVisible = true)
            Effect.WonReasonCanceled -> state.copy(wonReasonVisible = false)
            Effect.LostReasonShown -> state.copy(stagesVisible = false, lostReasonVisible = true)
            Effect.LostReasonCanceled -> state.copy(lostReasonVisible = false)
            Effect.MoreRelatedContactsHidden -> state.copy(moreRelatedContactsShown = false)
            Effect.MoreRelatedContactsShown -> state.copy(moreRelatedContactsShown = true)
            Effect.ScheduleActivityMenuShown -> state.copy(scheduleMenuVisible = true)
            Effect.ScheduleActivityMenuHidden -> state.copy(scheduleMenuVisible = false)
            Effect.LogActivityMenuShown -> state.copy(logMenuVisible = true)
            Effect.LogActivityMenuHidden -> state.copy(logMenuVisible = false)
            is Effect.FieldsUpdated -> state.copy(
                dataFields = effect.fields,
                fieldValuesVisible = false,
                usersVisible = false
            )
            is Effect.FieldValuesShown -> state.copy(
                fieldValuesVisible = true,
                selectedFieldId = effect.fieldId,
                selectedFieldValues = effect.values
            )
            // Clears the selected field and its values together with the picker.
            Effect.FieldValuesHidden -> state.copy(
                fieldValuesVisible = false,
                selectedFieldId = null,
                selectedFieldValues = emptyList()
            )
            is Effect.UsersShown -> state.copy(
                selectedFieldId = effect.fieldId,
                usersVisible = true
            )
            // Clears the selected field together with the user picker.
            Effect.UsersHidden -> state.copy(
                usersVisible = false,
                selectedFieldId = null
            )
            // The PrivacyChanged branch that follows also writes the privacy into deal, because
            // UpdateDeal, sent next by PostProcessor, builds its request from deal.
            Effect.PrivacyTypesShown -> state.copy(privacyTypesVisible = true)
            is Effect.PrivacyChanged -> state.copy(
                deal = state.deal?.copy(privacy = PrivacyEntity(effect.privacy)),
                privacy = effect.privacy,
                privacyTypesVisible = false
            )
            Effect.PrivacyTypesHidden -> state.copy(privacyTypesVisible = false)
            // The OwnerChanged branch that follows also writes the user into deal as owner, for
            // the same reason as privacy.
            Effect.OwnersShown -> state.copy(ownersVisible = true)
            is Effect.OwnerChanged -> state.copy(
                assignedTo = effect.user,
                deal = state.deal?.copy(owner = effect.user),
                ownersVisible = false
            )
            Effect.OwnersHidden -> state.copy(ownersVisible = false)
            is Effect.FileChosen -> state
            // Ends the upload's loading state. The message is hidden again by the timer in
            // uploadFile.
            Effect.FileAttachedMessageShown -> state.copy(fileAttachedSuccessfulVisible = true, isLoading = false)
            Effect.FileAttachedMessageHidden -> state.copy(fileAttachedSuccessfulVisible = false)
            Effect.ClearErrors -> state.copy(error = null)
            // Only ends loading; News.DealDeleted is published for the same effect.
            Effect.DealDeleted -> state.copy(isLoading = false)
        }
    }

    // Maps each wish to an effect stream. UI-only wishes become a single effect. Data wishes call
    // a use case and usually start with LoadingStarted or NoEffect, so a first effect is emitted
    // as soon as the stream is subscribed.
    class Actor(
        private val getDealFieldsUseCase: GetDealFieldsUseCase,
        private val getPipelinesUseCase: GetNewDealPipelinesUseCase,
        private val getUsersUseCase: GetAllUsersUseCase,
        private val getActivityUseCase: GetActivityUseCase,
        private val deleteActivityUseCase: DeleteActivityUseCase,
        private val wonDealUseCase: WonNewDealUseCase,
        private val lostDealUseCase: LostNewDealUseCase,
        private val undoNewDealUseCase: UndoNewDealUseCase,
        private val getCalendarsUseCase: GetCalendarsUseCase,
        private val getActivityTypesUseCase: GetCustomActivityTypesUseCase,
        private val getOverdueActivitiesUseCase: GetNewDealOverdueActivitiesUseCase,
        private val getProceedingsUseCase: GetNewDealProceedingsUseCase,
        private val updateActivityImportanceUseCase: UpdateActivityImportanceUseCase,
        private val updateActivityCompletionUseCase: UpdateActivityCompletionUseCase,
        private val chooseFileUseCase: ChooseFileUseCase,
        private val uploadFileUseCase: UploadNewDealFileUseCase,
        private val updateDealUseCase: UpdateNewDealUseCase,
        private val rxPermission: RxPermission
    ) : (State, Wish) -> Observable<out Effect> {

        /**
         * Shared by all changeTextField calls. Each call signals it first, which ends any earlier
         * text-update stream still waiting on takeUntil.
         */
        private val interrupter = PublishRelay.create<Unit>()


        /**
         * state is the State current when the wish is processed. Streams started here build their
         * list edits and requests from that snapshot.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> {
            // Wishes with no case here, such as AddNote or SendEmail, get NoEffect, so
            // NewsPublisher and PostProcessor still run for them. Every stream then goes through
            // onError with ClearErrors and a mapper to ErrorOccurred, and is observed on the
            // Android main thread.
            return when (wish) {
                Wish.LoadUsers -> loadUsers()

                Wish.LoadDealFields -> loadDealFields()

                Wish.LoadPipelines -> loadPipelines()

                Wish.LoadDeal -> loadDeal(state)

                Wish.LoadCalendars -> loadCalendars()

                Wish.LoadActivityTypes -> loadActivityTypes()

                // LoadActivities does nothing until DealLoaded has set dealId.
                Wish.LoadActivities -> loadActivities(state, state.dealId)

                Wish.LoadChangeLogs -> loadChangeLogs(state, state.dealId ?: "")

                Wish.UpdateDeal -> updateDeal(state)

                is Wish.ShowDealDataFields -> showDealDataFields(wish.deal, state)

                Wish.UndoDeal -> undoDeal(state)

                Wish.CloseScreen -> noEffect()

                Wish.EditDeal -> noEffect()

                Wish.ShowStages -> showStages(state)

                is Wish.ChangeStage -> changeStage(state, wish.stage)

                Wish.HideStages -> hideStages()

                // WonDeal and LostDeal only open the reason dialogs; Save or Skip is what closes
                // the deal.
                Wish.WonDeal -> showWonReason()

                Wish.LostDeal -> showLostReason()

                Wish.DeleteDeal -> deleteDeal(state)

                Wish.ShowOptionsMenu -> showOptionsMenu()

                Wish.HideOptionsMenu -> hideOptionsMenu()

                is Wish.SaveWonReason -> wonDeal(state, wish.reason, wish.amount, wish.date)

                // Skipping closes the deal as won with the defaults of wonDeal: no reason, no
                // amount and today's date.
                Wish.SkipWonReason -> wonDeal(state)

                Wish.CancelWonReason -> cancelWonReason()

                is Wish.SaveLostReason -> lostDeal(state, wish.reason, wish.notes, wish.date)

                Wish.SkipLostReason -> lostDeal(state)

                Wish.CancelLostReason -> cancelLostReason()

                is Wish.RefreshDeal -> refreshDeal(state, wish.deal)

                is Wish.UpdateDealRelatedData -> updateDealRelatedData(state, wish.contacts, wish.tags)

                is Wish.ChangeRelatedContacts -> changeRelatedContacts(wish.contacts)

                is Wish.ChangeTags -> changeTags(wish.tags)

                is Wish.ChangeRelatedContactNote -> changeRelatedContactNote(state, wish.contact, wish.note)

                is Wish.ShowContact -> noEffect()

                is Wish.RemoveRelatedContactNote -> removeRelatedContact(state, wish.contact)

                Wish.ShowMoreLessRelatedContacts -> showMoreLessRelatedContacts(state)

                Wish.ShowScheduleActivityMenu -> showScheduleActivityMenu()

                Wish.HideScheduleActivityMenu -> hideScheduleActivityMenu()

                Wish.ShowLogActivityMenu -> showLogActivityMenu()

                Wish.HideLogActivityMenu -> hideLogActivityMenu()

                Wish.HideActivityMenu -> hideActivityMenu()

                is Wish.ShowActivityOptionsMenu -> showActivityOptionsMenu(wish.activityId, wish.nestedActivityId, wish.activityType)

                Wish.HideActivityOptionsMenu -> hideActivityOptionsMenu()

                Wish.EditActivity -> noEffect()

                Wish.DeleteActivity -> showActivityRemovingConfirmation()

                Wish.ConfirmActivityRemoving -> deleteActivity(state)

                Wish.CancelActivityRemoving -> cancelActivityRemovingConfirmation()

                is Wish.ShowActivity -> noEffect()

                is Wish.CompleteActivity -> completeActivity(wish, state)

                is Wish.UnCompleteActivity -> uncompleteActivity(wish, state)

                is Wish.MarkAsImportantActivity -> markAsImportantActivity(wish, state)

                is Wish.UnMarkAsImportantActivity -> unmarkAsImportantActivity(wish, state)

                is Wish.AttachFile -> attachFile(wish.registryOwner)

                is Wish.UploadFile -> uploadFile(state.dealId ?: "", wish.filePath)

                is Wish.ChangeTextField -> changeTextField(wish.fieldId, wish.value, state)

                is Wish.ShowFieldValues -> showFieldValues(wish.fieldId, state)

                is Wish.ChangeFieldValue -> changeFieldValue(wish.value, state)

                Wish.HideFieldValues -> hideFieldValues()

                is Wish.ShowUsers -> showUsers(wish.fieldId)

                is Wish.ChangeUserFieldValue -> changeUserFieldValue(wish.value, state)

                Wish.HideUsers -> hideUsers()

                Wish.ShowPrivacyTypes -> showPrivacyTypes()

                is Wish.ChangePrivacy -> changePrivacy(wish.privacy)

                Wish.HidePrivacyTypes -> hidePrivacyTypes()

                Wish.ShowOwners -> showOwners()

                is Wish.ChangeOwner -> changeOwner(wish.user)

                Wish.HideOwners -> hideOwners()

                else -> noEffect()
            }
                .onError(Effect.ClearErrors) { error -> Effect.ErrorOccurred(error) }
                .observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * Starts with NoEffect rather than LoadingStarted, so loading users does not show
         * progress.
         */
        private fun loadUsers(): Observable<Effect> =
            getUsersUseCase()
                .map<Effect> { Effect.UsersLoaded(it) }
                .startWith(Effect.NoEffect)

        /**
         * Flattens the tabs of every pipeline into one list. DealFieldsLoaded then starts
         * LoadDeal, so the isLoading set here stays on until a later effect in the chain clears
         * it.
         */
        private fun loadDealFields(): Observable<Effect> =
            getDealFieldsUseCase()
                .toObservable()
                .map<Effect> { entity ->
                    Effect.DealFieldsLoaded(
                        entity.pipelinesTabs.flatMap { it.tabs },
                        entity.standardFields
                    )
                }
                .startWith(Effect.LoadingStarted)

        /**
         * Keeps only pipelines marked available, so stages and lostReasons are empty for a deal
         * whose pipeline is not among them.
         */
        private fun loadPipelines(): Observable<Effect> =
            getPipelinesUseCase()
                .toObservable()
                .map<Effect> { pipelines ->
                    Effect.PipelinesLoaded(pipelines.filter { it.isAvailable })
                }
                .startWith(Effect.NoEffect)

        /**
         * Copies the standard fields already in State into the deal. An activity without a deal
         * becomes an ErrorOccurred effect rather than a stream error.
         */
        private fun loadDeal(state: State): Observable<Effect> =
            getActivityUseCase(state.activityId)
                .toObservable()
                .map { activity ->
                    activity.details.newDeal?.let { Effect.DealLoaded(it.copy(standardFields = state.standardFields)) }
                        ?: Effect.ErrorOccurred(DataLoadingError())
                }
                .startWith(Effect.LoadingStarted)

        private fun loadCalendars(): Observable<Effect> =
            getCalendarsUseCase()
                .toObservable()
                .map<Effect> { Effect.CalendarsLoaded(calendars = it) }
                .startWith(Effect.NoEffect)

        private fun loadActivityTypes(): Observable<Effect> =
            getActivityTypesUseCase()
                .toObservable()
                .map<Effect> { Effect.ActivityTypeLoaded(it) }
                .startWith(Effect.NoEffect)

        /**
         * The four requests run in parallel through merge. Each starts with NoEffect, and each
         * result replaces one list, in whatever order they finish.
         */
        private fun loadActivities(state: State, dealId: String?): Observable<Effect> =
            if (dealId != null) {
                Observable.merge(
                    loadOverdueActivities(state, dealId),
                    loadPendingProceedings(state, dealId),
                    loadPastProceedings(state, dealId),
                    loadChangeLogs(state, dealId)
                )
            } else {
                noEffect()
            }

        /**
         * Lifecycle entries are filtered out here; they appear only in the change log.
         */
        private fun loadOverdueActivities(state: State, dealId: String): Observable<Effect> =
            getOverdueActivitiesUseCase(dealId, ACTIVITY_ITEM_COUNT, state.overdueActivityTypes)
                .toObservable()
                .map<Effect> { activities ->
                    val filteredActivities =
                        activities.filter { ActivityType.fromString(it.activityType.typeId) != ActivityType.DealLifecycle }

                    Effect.OverdueActivitiesShown(filteredActivities)
                }
                .startWith(Effect.NoEffect)

        /**
         * Requests up to ACTIVITY_ITEM_COUNT pending proceedings of the types in State and drops
         * lifecycle entries.
         */
        private fun loadPendingProceedings(state: State, dealId: String): Observable<Effect> =
            getProceedingsUseCase(
                dealId,
                ACTIVITY_ITEM_COUNT,
                DirectionType.Pending,
                state.proceedingsActivityTypes
            )
                .toObservable()
                .map { proceedings ->
                    proceedings.proceedings.filterNot { proceeding ->
                        ActivityType.fromString(proceeding.proceedingType.typeId) == ActivityType.DealLifecycle
                    }
                }
                .map<Effect> { proceedings -> Effect.PendingProceedingsShown(proceedings) }
                .startWith(Effect.NoEffect)

        /**
         * Works like the pending request, except for the Past direction and the extra true
         * argument passed to the use case.
         */
        private fun loadPastProceedings(state: State, dealId: String): Observable<Effect> =
            getProceedingsUseCase(
                dealId,
                ACTIVITY_ITEM_COUNT,
                DirectionType.Past,
                state.proceedingsActivityTypes,
                true
            )
                .toObservable()
                .map { proceedings ->
                    proceedings.proceedings.filterNot { proceeding ->
                        ActivityType.fromString(proceeding.proceedingType.typeId) == ActivityType.DealLifecycle
                    }
                }
                .map<Effect> { proceedings -> Effect.PastProceedingsShown(proceedings) }
                .startWith(Effect.NoEffect)

        /**
         * Requests only DealLifecycle proceedings from the past, up to CHANGE_LOG_ITEM_COUNT.
         * definedFields gathers the fields of every tab, both inside groups and placed directly,
         * for handleFieldType.
         */
        private fun loadChangeLogs(state: State, dealId: String): Observable<Effect> =
            getProceedingsUseCase(
                dealId,
                CHANGE_LOG_ITEM_COUNT,
                DirectionType.Past,
                listOf(ActivityType.DealLifecycle.toString())
            )
                .toObservable()
                .map { pastProceedings ->
                    val definedFields = state.fields
                        .flatMap(NewDealPipelineTabEntity::members)
                        .flatMap { tabMember -> tabMember.group?.fields ?: emptyList() }
                        .mapNotNull(NewDealPipelineFieldMemberEntity::field) +
                            state.fields
                                .flatMap(NewDealPipelineTabEntity::members)
                                .mapNotNull(NewDealPipelineTabMemberEntity::field)
                                .mapNotNull(NewDealPipelineFieldMemberEntity::field)

                    // Each change log takes its proceeding's feedTimestamp, and logs whose first
                    // change type is not in availableChangeTypes are dropped. For example, a log
                    // with changes of types A, B and A is split into one log holding both A
                    // changes and one holding the B change, ordered by change type.
                    pastProceedings.proceedings.asSequence()
                        .mapNotNull { it.details.changeLog?.copy(feedTimestamp = it.feedTimestamp) }
                        .filter { changeLog ->
                            changeLog.availableChangeTypes.contains(
                                ChangeType.of(
                                    changeLog.changes.firstOrNull()?.changeType
                                )
                            )
                        }
                        // for field type manipulate the field type and defined field values to display them
                        .map { changeLog ->
                            changeLog.copy(
                                changes = changeLog.changes.map { change -> change.handleFieldType(definedFields) }
                            )
                        }
                        // separate the change log data into different entries
                        .map { changeLog ->
                            changeLog.changes
                                .groupBy(ChangeEntity::changeType)
                                .entries
                                .sortedBy { it.key }
                                .map { entry -> changeLog.copy(changes = entry.value) }
                        }
                        .flatten()
                        .toList()
                }
                .map<Effect> { changeLogs -> Effect.ChangeLogsLoaded(changeLogs) }
                .startWith(Effect.NoEffect)

        /**
         * Rebuilds field values from the deal. Each field defined in a tab, inside a group or
         * directly, first loses its value, then receives one entry per deal value for its fieldId.
         * Only fields that end up with values go into DealDataFieldsLoaded. The field objects are
         * the ones held in state.fields, so the assignments change them in place.
         */
        private fun showDealDataFields(deal: NewDealEntity, state: State): Observable<Effect> {
            val dealFields: MutableList<NewDealPipelineFieldEntity> = mutableListOf()
            state.fields
                .flatMap(NewDealPipelineTabEntity::members)
                .forEach { member ->
                    if (member.group != null) {
                        member.group.fields
                            ?.forEach { tabMemberField ->
                                tabMemberField.field?.value = null
                                // A field with deal values x and y ends up with the list [x, y]. A
                                // field with no deal values keeps null and is left out.
                                deal.fields[tabMemberField.field?.fieldId]?.forEach { field ->
                                    if (tabMemberField.field != null) {
                                        // For example, deal values "b" and null give ["b", ""];
                                        // the first value starts a new list.
                                        tabMemberField.field.value =
                                            tabMemberField.field.value?.toMutableList()?.apply { add(field.value ?: "") }
                                                ?: listOf(field.value ?: "")
                                    }
                                }
                                // Fields without deal values are not shown as data fields.
                                if (!tabMemberField.field?.value.isNullOrEmpty()) {
                                    tabMemberField.field?.let(dealFields::add)
                                }
                            }
                    }
                    if (member.field != null) {
                        // the field's values are replaced by the values from the deal
                        member.field.field?.value = null
                        // Same accumulation as for group fields: each deal value is appended, and
                        // a null value becomes an empty string.
                        deal.fields[member.field.field?.fieldId]?.forEach { field ->
                            if (member.field.field != null) {
                                member.field.field.value =
                                    member.field.field.value?.toMutableList()?.apply { add(field.value ?: "") }
                                        ?: listOf(field.value ?: "")
                            }
                        }
                        if (!member.field.field?.value.isNullOrEmpty()) {
                            member.field.field?.let(dealFields::add)
                        }
                    }
                }

            // Emitted synchronously; PostProcessor then starts LoadActivities.
            return Observable.just(Effect.DealDataFieldsLoaded(dealFields))
        }

        /**
         * Needs a loaded deal. A stage whose role is won or lost only opens the reason dialog and
         * leaves the stage change to wonDeal or lostDeal. Any other stage is saved with the deal's
         * current values, with an empty description or amount sent as null. StagesHidden comes
         * first, so the picker closes before the request returns.
         */
        private fun changeStage(state: State, stage: NewDealStageEntity): Observable<Effect> =
            state.deal?.let { deal ->
                if (stage.role.isWon()) showWonReason()
                else if (stage.role.isLost()) showLostReason()
                else updateDealUseCase(
                    deal.dealId,
                    deal.name,
                    deal.description?.takeIf(CharSequence::isNotEmpty),
                    deal.probabilityPercentsOrDefault,
                    deal.amount?.takeIf(CharSequence::isNotEmpty),
                    deal.expectedClose ?: "",
                    deal.privacy,
                    deal.owner?.userId,
                    deal.stageTransitions.pipelineId,
                    stage.stageId,
                    deal.allRelatedContacts,
                    deal.tags
                )
                    .toObservable()
                    .map<Effect> { dealEntity -> Effect.DealSaved(dealEntity.copy(standardFields = state.standardFields)) }
                    .startWith(Effect.StagesHidden)
            } ?: noEffect()
        /**
         * A single NoEffect, used when a wish needs no state change or lacks the data it needs.
         */
        private fun noEffect() = Observable.just<Effect>(Effect.NoEffect)

        /**
         * The result is reduced as DealLoaded, not DealSaved, so the won data in State is
         * refreshed and PostProcessor rebuilds the data fields and activities. Without a dealId
         * nothing happens. The default date is computed by getTodayDealDate at each call.
         */
        private fun wonDeal(
            state: State,
            reason: String? = null,
            amount: String? = null,
            date: String? = getTodayDealDate()
        ): Observable<Effect> {
            return state.dealId
                    ?.let { dealId ->
                        wonDealUseCase(
                            dealId = dealId,
                            date = date,
                            reason = reason,
                            amount = amount
                        )
                            .toObservable()
                            .map<Effect> { deal ->
                                Effect.DealLoaded(
                                        deal = deal.copy(
                                        standardFields = state.standardFields
                                    )
                                )
                            }
                            .startWith(Effect.LoadingStarted)
                    }
                    ?: noEffect()
        }

        /**
         * Mirrors wonDeal, with notes in place of amount. The arguments reach the use case by
         * position as dealId, date, reason, notes.
         */
        private fun lostDeal(
            state: State,
            reason: String? = null,
            notes: String? = null,
            date: String? = getTodayDealDate()
        ): Observable<Effect> {
            return state.dealId
                    ?.let { dealId ->
                        lostDealUseCase(dealId, date, reason, notes)
                                .toObservable()
                                .map<Effect> { deal ->
                                    Effect.DealLoaded(deal.copy(
                                            standardFields = state.standardFields
                                    ))
                                }
                                .startWith(Effect.LoadingStarted)
                    }
                    ?: noEffect()
        }

        /**
         * Undo also ends in DealLoaded, so isWon, isLost and the close data are read again from
         * the returned deal.
         */
        private fun undoDeal(state: State): Observable<Effect> {
            return state.dealId
                    ?.let { dealId ->
                        undoNewDealUseCase(dealId)
                                .toObservable()
                                .map<Effect> { deal ->
                                    Effect.DealLoaded(deal.copy(
                                            standardFields = state.standardFields
                                    ))
                                }
                                .startWith(Effect.LoadingStarted)
                    }
                    ?: noEffect()
        }

        /**
         * The deal is deleted through the activity delete use case with the NewDeal type.
         * DealDeleted follows only when that call completes, and NewsPublisher turns it into
         * News.DealDeleted.
         */
        private fun deleteDeal(state: State): Observable<Effect> {
            return state.dealId
                    ?.let { dealId ->
                        deleteActivityUseCase(dealId, ActivityType.NewDeal).andThen(
                            Observable.just<Effect>(Effect.DealDeleted)
                        ).startWith(Effect.LoadingStarted)
                    }
                    ?: noEffect()
        }

        private fun showOptionsMenu(): Observable<Effect> {
            return Observable.just(Effect.OptionsMenuShown)
        }

        private fun hideOptionsMenu(): Observable<Effect> {
            return Observable.just(Effect.OptionsMenuHidden)
        }

        /**
         * A final deal has no stage picker; the wish then emits NoEffect.
         */
        private fun showStages(state: State): Observable<Effect> = Observable.just(
                when (state.isFinal) {
                    false -> Effect.StagesShown
                    true -> Effect.NoEffect
                }
        )

        private fun hideStages(): Observable<Effect> = Observable.just(Effect.StagesHidden)

        private fun showWonReason(): Observable<Effect> = Observable.just(Effect.WonReasonShown)

        private fun cancelWonReason(): Observable<Effect> =
                Observable.just(Effect.WonReasonCanceled)

        private fun showLostReason(): Observable<Effect> = Observable.just(Effect.LostReasonShown)

        private fun cancelLostReason(): Observable<Effect> =
                Observable.just(Effect.LostReasonCanceled)

        /**
         * Adds the standard fields from State and emits DealSaved, so the deal goes through the
         * same reduction, news and change log reload as a save.
         */
        private fun refreshDeal(
            state: State,
            deal: NewDealEntity
        ): Observable<Effect> = Observable.just(Effect.DealSaved(deal = deal
                .copy(standardFields = state.standardFields)
        )
        )

        /**
         * Saves the given contacts and tags; every other value comes from the loaded deal. The
         * stage is sent only while the deal is not final. Without a loaded deal, nothing is sent.
         */
        private fun updateDealRelatedData(
            state: State,
            contacts: List<RelatedContactEntity>,
            tags: List<TagEntity>
        ): Observable<Effect> {
            return state.deal?.let { deal ->
                updateDealUseCase(
                        dealId = deal.dealId,
                        name = deal.name,
                        description = deal.description.orEmpty(),
                        probability = deal.probabilityPercentsOrDefault,
                        amount = deal.amount.orEmpty(),
                        closeDate = deal.expectedClose ?: "",
                        privacy = deal.privacy,
                        ownerId = deal.owner?.userId,
                        pipelineId = deal.stageTransitions.pipelineId,
                        stageId = deal.lastStage?.stageId.takeIf { !state.isFinal },
                        // Keep the existing related contact entry (matched by id, or by contact info
                        // when there is no id) so its note is preserved
                        relatedContacts = contacts.map { contact ->
                            deal.allRelatedContacts
                                    .firstOrNull {
                                        // If the existing entry has a contact id, the ids are
                                        // compared; otherwise its contactInfo is compared to the
                                        // contact's name. For example, a contact with id 7 reuses
                                        // the existing entry whose contact id is 7, keeping that
                                        // entry's data, while a contact matching no entry gets a
                                        // fresh entry.
                                        it.contact?.id?.let { id -> id == contact.id }
                                                ?: (it.contactInfo == contact.name)
                                    }
                                    ?: NewDealRelatedContactEntity(
                                            contact
                                    )
                        },
                        tags = tags
                )
                        .toObservable()
                        .map<Effect> { dealEntity ->
                            Effect.DealSaved(
                                deal = dealEntity
                                    .copy(standardFields = state.standardFields)
                            )
                        }
            } ?: noEffect()
        }

        /**
         * The only save that sends data fields. It reads deal, privacy, owner and dataFields from
         * State after the Reducer has applied the edit that triggered it. Without a loaded deal,
         * no request is made.
         */
        private fun updateDeal(
            state: State
        ): Observable<Effect> = state.deal?.let { deal ->
            updateDealUseCase(
                    dealId = deal.dealId,
                    name = deal.name,
                    privacy = deal.privacy,
                    amount = deal.amount.orEmpty(),
                    description = deal.description.orEmpty(),
                    ownerId = deal.owner?.userId,
                    pipelineId = deal.stageTransitions.pipelineId,
                    stageId = deal.lastStage?.stageId.takeIf { !state.isFinal },
                    probability = deal.probabilityPercentsOrDefault,
                    closeDate = deal.expectedClose ?: "",
                    relatedContacts = deal.allRelatedContacts,
                    tags = deal.tags,
                    fields = state.dataFields
            )
                    .toObservable()
                    .map<Effect> { dealEntity ->
                        Effect.DealSaved(
                            deal = dealEntity.copy(
                            standardFields = state.standardFields
                        ))
                    }
        } ?: noEffect()

        /**
         * PostProcessor then saves the new list through UpdateDealRelatedData.
         */
        private fun changeRelatedContacts(contacts: List<RelatedContactEntity>): Observable<Effect> =
                Observable.just(Effect.RelatedContactsChanged(contacts))

        /**
         * Drops every related contact that matches the entry: by id when the entry has a contact
         * id, otherwise by comparing contactInfo to the contact's name. The save follows from
         * RelatedContactsChanged.
         */
        private fun removeRelatedContact(state: State, contact: NewDealRelatedContactEntity): Observable<Effect> =
                Observable.just(Effect.RelatedContactsChanged(state.relatedContacts.filterNot { relatedContact ->
                    contact.contact?.id?.let { id ->
                        id == relatedContact.id
                    } ?: (contact.contactInfo == relatedContact.name)
                }))

        private fun changeTags(tags: List<TagEntity>): Observable<Effect> =
            Observable.just(Effect.TagsChanged(tags))

        /**
         * Saves at once, setting the note on every entry that matches by the same id-or-name rule
         * as updateDealRelatedData. Other entries are sent unchanged, and State changes only when
         * DealSaved arrives.
         */
        private fun changeRelatedContactNote(
                state: State,
                contact: RelatedContactEntity,
                note: String?
        ): Observable<Effect> {
            return state.deal?.let { deal ->
                updateDealUseCase(
                        dealId = deal.dealId,
                        name = deal.name,
                        description = deal.description.orEmpty(),
                        probability = deal.probabilityPercentsOrDefault,
                        amount = deal.amount.orEmpty(),
                        closeDate = deal.expectedClose ?: "",
                        privacy = deal.privacy,
                        ownerId = deal.owner?.userId,
                        pipelineId = deal.stageTransitions.pipelineId,
                        stageId = deal.lastStage?.stageId.takeIf { !state.isFinal },
                        relatedContacts = deal.allRelatedContacts.map {
                            if (it.contact?.id?.let { id -> id == contact.id } ?: (it.contactInfo == contact.name)) it.copy(note = note)
                            else it
                        },
                        tags = deal.tags
                )
                        .toObservable()
                        .map<Effect> { dealEntity ->
                            Effect.DealSaved(
                                deal = dealEntity
                                    .copy(standardFields = state.standardFields)
                            )
                        }
            } ?: noEffect()
        }

        /**
         * Emits the effect opposite to the current flag, so each wish flips between the short and
         * the full contact list.
         */
        private fun showMoreLessRelatedContacts(state: State): Observable<Effect> {
            return if (!state.moreRelatedContactsShown)
                Observable.just(Effect.MoreRelatedContactsShown)
            else
                Observable.just(Effect.MoreRelatedContactsHidden)
        }

        private fun showScheduleActivityMenu(): Observable<Effect> {
            return Observable.just(Effect.ScheduleActivityMenuShown)
        }

        private fun hideScheduleActivityMenu(): Observable<Effect> {
            return Observable.just(Effect.ScheduleActivityMenuHidden)
        }

        private fun showLogActivityMenu(): Observable<Effect> {
            return Observable.just(Effect.LogActivityMenuShown)
        }

        private fun hideLogActivityMenu(): Observable<Effect> {
            return Observable.just(Effect.LogActivityMenuHidden)
        }

        private fun hideActivityMenu(): Observable<Effect> {
            return Observable.just(Effect.ActivityMenuHidden)
        }

        /**
         * Stores the item as the selection. The Reducer decides from the type which menu opens.
         */
        private fun showActivityOptionsMenu(id: String, nestedId: String, type: ActivityType): Observable<Effect> {
            return Observable.just(Effect.ActivityOptionsMenuShown(
                    activityId = id,
                    nestedActivityId = nestedId,
                    activityType = type
            ))
        }

        private fun hideActivityOptionsMenu(): Observable<Effect> {
            return Observable.just(Effect.ActivityOptionsMenuHidden)
        }


        /**
         * Only shows the dialog; the delete runs on ConfirmActivityRemoving.
         */
        private fun showActivityRemovingConfirmation(): Observable<Effect> =
                Observable.just(Effect.ActivityRemovingConfirmationShown)

        private fun cancelActivityRemovingConfirmation(): Observable<Effect> =
                Observable.just(Effect.ActivityRemovingConfirmationHidden)

        /**
         * Needs the full selection set by ActivityOptionsMenuShown. The server delete uses the
         * nested id, while the local lists drop items whose activity or proceeding id equals the
         * selected activity id. The list effects come only after the delete completes.
         */
        private fun deleteActivity(state: State): Observable<Effect> =
                if (state.selectedActivityId != null && state.selectedNestedActivityId != null && state.selectedActivityType != null)
                    deleteActivityUseCase
                            .invoke(state.selectedNestedActivityId, state.selectedActivityType, state.dealId)
                            .andThen(Observable.fromArray(
                                    Effect.OverdueActivitiesShown(state.overdueActivities.filter { it.activityId != state.selectedActivityId }),
                                    Effect.PendingProceedingsShown(state.pendingProceedings.filter { it.proceedingId != state.selectedActivityId }),
                                    Effect.PastProceedingsShown(state.pastProceedings.filter { it.proceedingId != state.selectedActivityId })))
                            .startWith(Effect.NoEffect)
                else noEffect()

        /**
         * The server call sets completion to completedTime. Only after it completes does
         * updateCompleteActivity flip the local item.
         */
        private fun completeActivity(wish: Wish.CompleteActivity, state: State): Observable<Effect> =
                this.updateActivityCompletionUseCase
                        .invoke(wish.nestedActivityId, wish.completedTime, wish.activityType)
                        .andThen(updateCompleteActivity(wish.activityId, wish.completedTime, state))
                        .startWith(Effect.NoEffect)

        /**
         * Sends null as the completion time. The local toggle then clears the item's time, or sets
         * the wish's time if the list had none.
         */
        private fun uncompleteActivity(wish: Wish.UnCompleteActivity, state: State): Observable<Effect> =
                this.updateActivityCompletionUseCase
                        .invoke(wish.nestedActivityId, null, wish.activityType)
                        .andThen(updateCompleteActivity(wish.activityId, wish.completedTime, state))
                        .startWith(Effect.NoEffect)

        /**
         * Toggles completion locally: a Task or Custom item with no completion time gets
         * completedTime, and one that has a time gets null. Other types and items with other ids
         * stay unchanged. For example, a task completed at time T shows T, and uncompleting it
         * afterwards returns it to null.
         */
        private fun updateCompleteActivity(activityId: String, completedTime: String?, state: State): Observable<Effect> {
            val overdue = state.overdueActivities
                    .map { activity ->
                        when {
                            activity.activityId == activityId -> {
                                // In the overdue list a Task keeps its time in details.task, while
                                // a Custom item keeps it on the activity itself.
                                when(ActivityType.fromString(activity.activityType.typeId)) {
                                    ActivityType.Task ->
                                        activity.copy(details = activity.details.copy(task = activity.details.task
                                                ?.copy(completedTime = if (activity.details.task?.completedTime == null) completedTime else null)))
                                    ActivityType.Custom ->
                                        activity.copy(completedTime = if (activity.completedTime == null) completedTime else null)
                                    else -> activity
                                }
                            } else -> activity
                        }
                    }

            val pending = state.pendingProceedings
                    .map { proceeding ->
                        when {
                            // Proceedings keep the time on the wrapped activity, or on that
                            // activity's task for Task items.
                            proceeding.proceedingId == activityId -> {
                                when (ActivityType.fromString(proceeding.proceedingType.typeId)) {
                                    ActivityType.Custom -> {
                                        val a = proceeding.details.activity
                                        proceeding.copy(details = proceeding.details.copy(activity = a
                                                ?.copy(completedTime = if (a.completedTime == null) completedTime else null)))
                                    }
                                    ActivityType.Task -> {
                                        val a = proceeding.details.activity
                                        proceeding.copy(details = proceeding.details.copy(activity = a
                                                ?.copy(details = a.details.copy(task = a.details.task
                                                        ?.copy(completedTime = if (a.details.task?.completedTime == null) completedTime else null)))))
                                    }
                                    else -> proceeding
                                }
                            } else -> proceeding
                        }
                    }

            val past = state.pastProceedings
                    .map { proceeding ->
                        when {
                            // Same placement as in the pending list: on the wrapped activity, or
                            // on its task for Task items.
                            proceeding.proceedingId == activityId -> {
                                when (ActivityType.fromString(proceeding.proceedingType.typeId)) {
                                    ActivityType.Custom -> {
                                        val a = proceeding.details.activity
                                        proceeding.copy(details = proceeding.details.copy(activity = a
                                                ?.copy(completedTime = if (a.completedTime == null) completedTime else null)))
                                    }
                                    ActivityType.Task -> {
                                        val a = proceeding.details.activity
                                        proceeding.copy(details = proceeding.details.copy(activity = a
                                                ?.copy(details = a.details.copy(task = a.details.task
                                                        ?.copy(completedTime = if (a.details.task?.completedTime == null) completedTime else null)))))
                                    }
                                    else -> proceeding
                                }
                            } else -> proceeding
                        }
                    }

            // Emits all three lists, each replacing its list in State, even when only one of them
            // held the item.
            return Observable.fromArray(
                    Effect.OverdueActivitiesShown(overdue),
                    Effect.PendingProceedingsShown(pending),
                    Effect.PastProceedingsShown(past))
                    .observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * The server call sets the flag; afterwards updateImportantActivity flips the local copy.
         */
        private fun markAsImportantActivity(wish: Wish.MarkAsImportantActivity, state: State): Observable<Effect> =
                updateActivityImportanceUseCase.invoke(wish.nestedActivityId, true, wish.activityType)
                        .andThen(updateImportantActivity(wish.activityId, state))
                        .startWith(Effect.NoEffect)

        /**
         * The server call clears the flag; the local copy is flipped the same way as when marking.
         */
        private fun unmarkAsImportantActivity(wish: Wish.UnMarkAsImportantActivity, state: State): Observable<Effect> =
                updateActivityImportanceUseCase.invoke(wish.nestedActivityId, false, wish.activityType)
                        .andThen(updateImportantActivity(wish.activityId, state))
                        .startWith(Effect.NoEffect)


        // Toggles the important (or, for messages, starred) flag of the item with the given id
        // in the overdue, pending and past lists.
        private fun updateImportantActivity(activityId: String, state: State): Observable<Effect> =
            Observable.fromArray(
                Effect.OverdueActivitiesShown(
                    state.overdueActivities.map { activity ->
                        if (activity.activityId == activityId) {
                            // In the overdue list, Task and Call keep the flag in their details
                            // and Custom keeps it on the activity. Message items are toggled only
                            // in the proceeding lists.
                            when (ActivityType.fromString(activity.activityType.typeId)) {
                                ActivityType.Task -> {
                                    activity.copy(
                                        details = activity.details.copy(
                                            task = activity.details.task?.copy(
                                                isImportant = !(activity.details.task!!.isImportant)
                                            )
                                        )
                                    )
                                }
                                ActivityType.Call -> {
                                    activity.copy(
                                        details = activity.details.copy(
                                            call = activity.details.call?.copy(
                                                isImportant = !(activity.details.call!!.isImportant)
                                            )
                                        )
                                    )
                                }
                                ActivityType.Custom -> {
                                    activity.copy(
                                        isImportant = !(activity.isImportant)
                                    )
                                }
                                else -> activity
                            }
                        } else {
                            activity
                        }
                    }
                ),
                Effect.PendingProceedingsShown(
                    state.pendingProceedings.map { proceeding ->
                        if (proceeding.proceedingId == activityId) {
                            // Proceedings keep these flags on the wrapped activity, while a
                            // Message toggles the starred flag of its thread.
                            when (ActivityType.fromString(proceeding.proceedingType.typeId)) {
                                ActivityType.Task -> {
                                    proceeding.copy(
                                        details = proceeding.details.copy(
                                            activity = proceeding.details.activity?.copy(
                                                details = proceeding.details.activity!!.details.copy(
                                                    task = proceeding.details.activity!!.details.task?.copy(
                                                        isImportant = !(proceeding.details.activity!!.details.task!!.isImportant)
                                                    )
                                                )
                                            )
                                        )
                                    )
                                }
                                ActivityType.Call -> {
                                    proceeding.copy(
                                        details = proceeding.details.copy(
                                            activity = proceeding.details.activity?.copy(
                                                details = proceeding.details.activity!!.details.copy(
                                                    call = proceeding.details.activity!!.details.call?.copy(
                                                        isImportant = !(proceeding.details.activity!!.details.call!!.isImportant)
                                                    )
                                                )
                                            )
                                        )
                                    )
                                }
                                ActivityType.Custom -> {
                                    proceeding.copy(
                                        details = proceeding.details.copy(
                                            activity = proceeding.details.activity?.copy(
                                                isImportant = !(proceeding.details.activity!!.isImportant)
                                            )
                                        )
                                    )
                                }
                                ActivityType.Message -> {
                                    proceeding.copy(
                                        details = proceeding.details.copy(
                                            message = proceeding.details.message?.copy(
                                                thread = proceeding.details.message!!.thread.copy(
                                                    isStarred = !(proceeding.details.message!!.thread.isStarred)
                                                )
                                            )
                                        )
                                    )
                                }
                                else -> proceeding
                            }
                        } else {
                            proceeding
                        }
                    }
                ),
                Effect.PastProceedingsShown(
                    state.pastProceedings.map { proceeding ->
                        if (proceeding.proceedingId == activityId) {
                            // Same cases as the pending list, applied to past proceedings.
                            when (ActivityType.fromString(proceeding.proceedingType.typeId)) {
                                ActivityType.Task -> {
                                    proceeding.copy(
                                        details = proceeding.details.copy(
                                            activity = proceeding.details.activity?.copy(
                                                details = proceeding.details.activity!!.details.copy(
                                                    task = proceeding.details.activity!!.details.task?.copy(
                                                        isImportant = !(proceeding.details.activity!!.details.task!!.isImportant)
                                                    )
                                                )
                                            )
                                        )
                                    )
                                }
                                ActivityType.Call -> {
                                    proceeding.copy(
                                        details = proceeding.details.copy(
                                            activity = proceeding.details.activity?.copy(
                                                details = proceeding.details.activity!!.details.copy(
                                                    call = proceeding.details.activity!!.details.call?.copy(
                                                        isImportant = !(proceeding.details.activity!!.details.call!!.isImportant)
                                                    )
                                                )
                                            )
                                        )
                                    )
                                }
                                ActivityType.Custom -> {
                                    proceeding.copy(
                                        details = proceeding.details.copy(
                                            activity = proceeding.details.activity?.copy(
                                                isImportant = !(proceeding.details.activity!!.isImportant)
                                            )
                                        )
                                    )
                                }
                                ActivityType.Message -> {
                                    proceeding.copy(
                                        details = proceeding.details.copy(
                                            message = proceeding.details.message?.copy(
                                                thread = proceeding.details.message!!.thread.copy(
                                                    isStarred = !(proceeding.details.message!!.thread.isStarred)
                                                )
                                            )
                                        )
                                    )
                                }
                                else -> proceeding
                            }
                        } else {
                            proceeding
                        }
                    }
                )
            )

        /**
         * Below Android 11, both the read and the write storage permissions are needed. If they
         * are already granted, the picker opens directly; otherwise they are requested first.
         */
        private fun attachFile(activityResultRegistry: ActivityResultRegistryOwner): Observable<Effect> =
            // Storage access permission is not required on Android 11+
            if (Build.VERSION.SDK_INT >= 30) {
                chooseFileObservable(activityResultRegistry)
            } else {
                when {
                    (rxPermission.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE) && rxPermission.isGranted(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                            ) -> chooseFileObservable(activityResultRegistry)
                    else -> rxPermission.requestEach(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                        .toList()
                        .flatMapObservable<Effect> { permissions ->
                            // requestEach emits one result per requested permission; the results
                            // are collected so the picker opens once. A refused permission fails the
                            // stream with StoragePermissionRequiredError, which the subscriber
                            // must handle.
                            if (permissions.all { rxPermission.isGranted(it.name()) }) {
                                chooseFileObservable(activityResultRegistry)
                            } else {
                                Observable.error(StoragePermissionRequiredError())
                            }
                        }
                }
            }

        /**
         * The use case yields a pair whose first value is the chosen path; FileChosen then makes
         * PostProcessor dispatch UploadFile. NoEffect comes first, which lets PostProcessor hide
         * the options menu for AttachFile straight away on this path.
         */
        private fun chooseFileObservable(activityResultRegistry: ActivityResultRegistryOwner): Observable<Effect> =
            chooseFileUseCase(activityResultRegistry)
                .flatMapObservable<Effect> { filePath ->
                    Observable.just(Effect.FileChosen(filePath.first))
                }
                .startWith(Effect.NoEffect)

        /**
         * Shows progress and uploads, then shows the success message and hides it 5000 ms later.
         * The timer starts only after the upload completes, and a failed upload never shows the
         * message.
         */
        private fun uploadFile(dealId: String, fileString: String): Observable<Effect> =
            uploadFileUseCase(dealId, fileString)
                .andThen(
                    Observable.timer(5000, TimeUnit.MILLISECONDS)
                        .map<Effect> { Effect.FileAttachedMessageHidden }
                        .startWith(Effect.FileAttachedMessageShown)
                )
                .startWith(Effect.LoadingStarted)
        /**
         * Updates the matching data field in place, setting its value to a one-item list and
         * clearing isRemoved, then emits FieldsUpdated, which PostProcessor turns into UpdateDeal.
         * The fields are the objects held in State, so the new value is already there before the
         * effect is reduced.
         */
        private fun changeTextField(fieldId: String, value: String, state: State): Observable<Effect> {
            // Cancel a still pending text update before emitting the new one
            interrupter.accept(Unit)
            val data = state.dataFields.map { field ->
                if (field.fieldId == fieldId) {
                    field.value = listOf(value)
                    field.isRemoved = false
                }
                field
            }
            return just<Effect>(FieldsUpdated(data))
                    .takeUntil(interrupter)
                    .startWith(NoEffect)
        }

        /**
         * Offers the value texts of the field's type. An unknown field id, or a field type without
         * values, gives an empty list.
         */
        private fun showFieldValues(fieldId: String, state: State): Observable<Effect> {
            val field = state.dataFields.find { it.fieldId == fieldId } ?: return just(FieldValuesShown(fieldId, emptyList()))
            val values = field.fieldType?.values?.values?.map { it.value } ?: emptyList()
            return just(FieldValuesShown(fieldId, values))
        }

        /**
         * Writes into the field stored as selectedFieldId by FieldValuesShown. The save follows
         * from FieldsUpdated, and the Reducer hides the picker.
         */
        private fun changeFieldValue(value: String, state: State): Observable<Effect> {
            val fieldId = state.selectedFieldId
            val fields = state.dataFields.map { field ->
                if (field.fieldId == fieldId) {
                    field.value = listOf(value)
                    field.isRemoved = false
                }
                field
            }
            return just(FieldsUpdated(fields))
        }

        private fun hideFieldValues(): Observable<Effect> {
            return just(FieldValuesHidden)
        }

        private fun showUsers(fieldId: String): Observable<Effect> {
            return just(UsersShown(fieldId))
        }

        /**
         * Writes into the field stored as selectedFieldId by UsersShown; the save follows from
         * FieldsUpdated.
         */
        private fun changeUserFieldValue(value: String?, state: State): Observable<Effect> {
            val fields = state.dataFields.map { field ->
                if (field.fieldId == state.selectedFieldId) {
                    // A null user id is stored as a single empty string, not an empty list.
                    field.value = listOf(value ?: "")
                    field.isRemoved = false
                }
                field
            }
            return just(FieldsUpdated(fields))
        }

        private fun hideUsers(): Observable<Effect> {
            return just(UsersHidden)
        }

        private fun showPrivacyTypes(): Observable<Effect> {
            return just(PrivacyTypesShown)
        }

        /**
         * PostProcessor saves the new privacy through UpdateDeal after the Reducer has put it into
         * deal.
         */
        private fun changePrivacy(privacy: PrivacyType): Observable<Effect> {
            return just(PrivacyChanged(privacy))
        }

        private fun hidePrivacyTypes(): Observable<Effect> {
            return just(PrivacyTypesHidden)
        }

        private fun showOwners(): Observable<Effect> {
            return just(OwnersShown)
        }

        /**
         * PostProcessor saves the new owner through UpdateDeal after the Reducer has put it into
         * deal.
         */
        private fun changeOwner(user: UserEntity?): Observable<Effect> {
            return just(OwnerChanged(user))
        }

        private fun hideOwners(): Observable<Effect> {
            return just(OwnersHidden)
        }


    }
}
