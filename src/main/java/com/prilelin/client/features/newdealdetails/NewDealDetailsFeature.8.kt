package com.prilelin.client.features.newdealdetails

import android.net.Uri
import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.ActivityTypeEntity
import com.prilelin.client.domain.entities.CalendarEntity
import com.prilelin.client.domain.entities.ChangeLogEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.NewDealPipelineEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.NewDealPipelineTabEntity
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.ProceedingEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity
import java.util.Date

/**
 * Wish serves as both the wish and the action type of BaseFeature, so every wish reaches the actor
 * unchanged. The initial state copies only isTransparent from the store; every other field starts
 * at its default until effects fill it in.
 */
class NewDealDetailsFeature(
    private val store: NewStore<Wish, Effect, State, News>,
    private val interactor: Interactor

) : BaseFeature<NewDealDetailsFeature.Wish, NewDealDetailsFeature.Wish, NewDealDetailsFeature.Effect, NewDealDetailsFeature.State, NewDealDetailsFeature.News>(
    initialState = State(
        isTransparent = store.state.isTransparent
    ),
) {
    /**
     * The defaults describe an empty screen: no lists, not loading, no menu, chooser or dialog
     * open, and privacy set to PRIVATE. Nullable fields stay null until a value has been set.
     */
    data class State(
        val isLoading: Boolean = false,
        val standardFields: List<NewDealPipelineFieldEntity> = emptyList(),
        val fields: List<NewDealDataField> = emptyList(),
        val pipelines: List<NewDealPipelineEntity> = emptyList(),
        val owner: UserEntity? = null,
        val summaryDate: Date? = null,
        val summaryAmount: Int? = null,
        val privacy: PrivacyType = PrivacyType.PRIVATE,
        val tags: List<TagEntity> = emptyList(),
        val relatedContacts: List<RelatedContactEntity> = emptyList(),
        val changeLogs: List<ChangeLogEntity> = emptyList(),
        val users: List<UserEntity> = emptyList(),
        val calendars: List<CalendarEntity> = emptyList(),
        val activityTypes: List<ActivityTypeEntity> = emptyList(),
        val pendingActivities: List<ActivityEntity> = emptyList(),
        val pastActivities: List<ActivityEntity> = emptyList(),
        val complitionStatus: Int? = null,
        val totalStatus: DealStatus = DealStatus(),
        val overdueActivities: List<ActivityEntity> = emptyList(),
        val isStagesVisible: Boolean = false,
        val isOwnersVisible: Boolean = false,
        val isPrivacyTypesVisible: Boolean = false,
        val isOptionsMenuVisible: Boolean = false,
        val isLogActivityMenuVisible: Boolean = false,
        val isScheduleActivityMenuVisible: Boolean = false,
        val isLostReasonVisible: Boolean = false,
        val isWonReasonVisible: Boolean = false,
        val isFileAttachedMessageVisible: Boolean = false,
        val isMoreRelatedContactVisible: Boolean = false,
        val fieldValuesVisible: Pair<Int, List<String>>? = null,
        val errorMessage: String? = null,
        val newFileData: Pair<String, Uri>? = null,
        val chosenFilePath: String? = null,
        val dealDeleted: Boolean = false,
        val isRemovingActivityConfirmationVisible: Boolean = false,
        val isActivityMenuVisible: Boolean = false,
        val isTransparent: Boolean = false,
        val activityOptionsMenu: Triple<String?, String?, ActivityType>? = null,
    )

    /**
     * Being sealed, every subtype is known at compile time. An exhaustive when over Wish stops
     * compiling when a new subtype is added without a branch.
     */
    sealed class Wish {

        // Both values default to null, so a caller can send either one alone or neither.
        class SetData(
            val relatedContact: RelatedContactEntity? = null,
            val complitionStatus: Int? = null
        ) : Wish()

        class ChooseFile(val uri: Uri) : Wish()
        object OpenFileManager : Wish()

        object DeleteDeal: Wish()

        object ApproveDeleteDeal: Wish()

        object Back : Wish() {
        }

        object DismissProgress : Wish()
        object Save : Wish()
        class SearchConstraint(val constraint: String) : Wish()

        class UpdateOwnerSearchConstraint(val fieldId: Int, val constraint: String) : Wish()
        class UpdateCalendarSearchConstraint(val constraint: String) : Wish()

        class UpdateTagSearchConstraint(val constraint: String) : Wish()

        class PrivacyClicked(val privacy: PrivacyType) : Wish()

        object StageClicked : Wish()
        object SourceClicked : Wish()
        object OwnerClicked : Wish()

        object ActivityMenuHide : Wish()
        object FieldValuesHide : Wish()
        object UsersHide : Wish()
        object OwnersHide : Wish()
        object StagesHide : Wish()
        object PrivacyTypesHide : Wish()

        class OwnerChanged(val user: UserEntity) : Wish()

        object AddActivity : Wish()
        object AddCall : Wish()
        object AddEvent : Wish()
        object AddFile : Wish()
        object AddNote : Wish()

        object RemovingDealActivityConfirmationHide: Wish()


        object ConnectPhone : Wish()

        object OptionsClicked : Wish()
        object OptionsHidden : Wish()

        object LostClicked : Wish()
        object WonClicked : Wish()

        object LostReasonCancel : Wish()
        object WonReasonCancel : Wish()

        object UserListDismiss: Wish()
        object RetryUpdator : Wish()

        class MarkWon(val wonReason: String) : Wish()
        class MarkLost(val lostReason: String) : Wish()
        class ActivityComplete(val activityId: String, val notes: String) : Wish()
        class ActivityClicked(val type: ActivityType) : Wish()
        class UserClicked(val fieldId: Int, val user: UserEntity) : Wish()
        class SummaryDateChanged(val date: Date) : Wish()
        class SummaryAmountChanged(val amount: Int) : Wish()
        class StageChanged(val fieldId: String, val options: List<String>) : Wish()
        class UpdateFieldValue(val fieldId: Int, val value: Map<String, String>) : Wish()
        class UpdateDateFieldValue(val fieldId: Int, val value: Date) : Wish()
        class OpenFieldValues(val fieldId: Int) : Wish()

        object LogActivityMenuShown : Wish()
        object LogActivityMenuHidden : Wish()

        object ScheduleActivityMenuShown : Wish()
        object ScheduleActivityMenuHidden : Wish()

        object OptionsMenuShown : Wish()
        object OptionsMenuHidden : Wish()

        class ChooseCalendar(val calendar: CalendarEntity) : Wish()

        object NoEffect : Wish()

        class ActivityCommentAdded(val message: String) : Wish()

        object MoreRelatedContactsHidden : Wish()
        object MoreRelatedContactsShown : Wish()

        object ActivityTypeChooserShown : Wish()

        object ActivityCommentHidden : Wish()

        object ActivityOptionsMenuHidden : Wish()

        // The ids may be null here, but Effect.ActivityOptionsMenuShown takes non-null ones, so
        // any null has to be resolved before that effect can be built. The three values follow the
        // same order as State.activityOptionsMenu.
        class ActivityOptionsMenuShown(
            val activityId: String?,
            val nestedActivityId: String?,
            val activityType: ActivityType
        ) : Wish()
    }

    /**
     * Effects are what the reducer turns into the next State. As with Wish, the sealed hierarchy
     * makes an exhaustive when fail to compile until a new subtype is handled.
     */
    sealed class Effect {
        object ActivityMenuHidden : Effect()
        object ActivityOptionsMenuHidden : Effect()

        class ActivityOptionsMenuShown(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType
        ) : Effect()

        object ActivityRemovingConfirmationHidden : Effect()
        object ActivityRemovingConfirmationShown : Effect()

        class ActivityTypeLoaded(val types: List<ActivityTypeEntity>) : Effect()
        class CalendarsLoaded(val calendars: List<CalendarEntity>) : Effect()
        class ChangeLogsLoaded(val changeLogs: List<ChangeLogEntity>) : Effect()

        object ClearErrors : Effect()

        class DealDataFieldsLoaded(val fields: List<NewDealPipelineFieldEntity>) : Effect()

        object DealDeleted : Effect()

        /**
         * Tabs and standard fields arrive together in one effect, so both parts of State can be
         * set in a single reduce step.
         */
        class DealFieldsLoaded(
            val fields: List<NewDealPipelineTabEntity>,
            val standardFields: List<NewDealPipelineFieldEntity>
        ) : Effect()

        class DealLoaded(val deal: NewDealEntity) : Effect()
        class DealSaved(val deal: NewDealEntity) : Effect()
        /**
         * Keeps the whole Throwable. News.ErrorReceived takes a nullable message because
         * Throwable.message can itself be null.
         */
        class ErrorOccurred(val error: Throwable) : Effect()

        object FieldValuesHidden : Effect()
        class FieldValuesShown(val fieldId: String, val values: List<String>) : Effect()

        class FieldsUpdated(val fields: List<NewDealPipelineFieldEntity>) : Effect()

        object FileAttachedMessageHidden : Effect()
        object FileAttachedMessageShown : Effect()

        /**
         * Carries only a path string, while Wish.ChooseFile and News.FileChosen carry the Uri
         * itself.
         */
        class FileChosen(val filePath: String) : Effect()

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

        class OverdueActivitiesShown(val activities: List<ActivityEntity>) : Effect()

        class OwnerChanged(val user: UserEntity?) : Effect()

        object OwnersHidden : Effect()
        object OwnersShown : Effect()

        class PastProceedingsShown(val proceedings: List<ProceedingEntity>) : Effect()
        class PendingProceedingsShown(val proceedings: List<ProceedingEntity>) : Effect()

        class PipelinesLoaded(val pipelines: List<NewDealPipelineEntity>) : Effect()

        class PrivacyChanged(val privacy: PrivacyType) : Effect()

        object PrivacyTypesHidden : Effect()
        object PrivacyTypesShown : Effect()

        class RelatedContactsChanged(val contacts: List<RelatedContactEntity>) : Effect()

        object ScheduleActivityMenuHidden : Effect()
        object ScheduleActivityMenuShown : Effect()

        object StagesHidden : Effect()
        object StagesShown : Effect()

        class TagsChanged(val tags: List<TagEntity>) : Effect()

        object UsersHidden : Effect()
        class UsersLoaded(val users: List<UserEntity>) : Effect()
        class UsersShown(val fieldId: String) : Effect()

        object WonReasonCanceled : Effect()
        object WonReasonShown : Effect()
    }

    /**
     * One-off events for the view rather than part of State, so they are not kept or replayed when
     * the state is rendered again.
     */
    sealed class News {
        object AddEvent : News()
        object AddActivity : News()
        object AddCall : News()
        object AddNote : News()
        object AddFile : News()
        object DealDeleted : News()
        object ConnectPhone : News()
        class ActivityClicked(val type: ActivityType) : News()
        class FileChosen(val uri: Uri) : News()
        /**
         * fieldId is a String here, while field wishes such as OpenFieldValues use Int ids, so the
         * two need a conversion to match.
         */
        class OpenFileManager(val fieldId: String) : News()
        class ErrorReceived(val message: String?) : News()

    }
}
