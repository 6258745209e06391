package com.prilelin.client.features.newdealdetails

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
import com.prilelin.client.domain.entities.NewDealStageEntity
import com.prilelin.client.domain.entities.NoteEntity
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.ProceedingEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity

/**
 * Wish is used as both the wish and the action type, so the bootstrapper emits Wish values that
 * reach the same actor as user wishes. The repositories and schedulers are handed straight to
 * ActorImpl and are not kept by the feature. The bootstrapper gets only emailRepository.
 */
class NewDealDetailsFeature(
    initialState: State,
    fieldRepository: FieldRepository,
    dealRepository: NewDealRepository,
    proceedingRepository: ProceedingRepository,
    contactRepository: ContactRepository,
    pipelineRepository: NewDealPipelineRepository,
    accountRepository: AccountRepository,
    fileRepository: FileRepository,
    emailRepository: EmailRepository,
    tagRepository: TagRepository,
    calendarRepository: CalendarRepository,
    schedulers: AppSchedulers
) : BaseFeature<NewDealDetailsFeature.Wish, NewDealDetailsFeature.Wish, NewDealDetailsFeature.Effect, NewDealDetailsFeature.State, NewDealDetailsFeature.News>(
    initialState = initialState,
    actor = ActorImpl(
        fieldRepository = fieldRepository,
        dealRepository = dealRepository,
        proceedingRepository = proceedingRepository,
        contactRepository = contactRepository,
        pipelineRepository = pipelineRepository,
        accountRepository = accountRepository,
        fileRepository = fileRepository,
        emailRepository = emailRepository,
        tagRepository = tagRepository,
        calendarRepository = calendarRepository,
        schedulers = schedulers
    ),
    bootstrapper = BootstrapperImpl(emailRepository)
) {

    /**
     * Every property is private, so other code reads the state through its functions. Equality
     * still compares all of them, so any change, including to error or a visibility flag, makes
     * the state unequal to the previous one.
     */
    data class State(
        private val activityId: String,
        private val dealId: String?,
        private val name: String?,
        private val description: String?,
        private val privacy: PrivacyType,
        private val stage: NewDealStageEntity?,
        private val isFinal: Boolean,
        private val actualCloseDate: String?,
        private val isWon: Boolean,
        private val isLost: Boolean,
        private val lostReason: String?,
        private val probability: String?,
        private val pipelineId: String?,
        private val amount: String?,
        private val expectedCloseDate: String?,
        private val closedDate: String?,
        private val assignedTo: UserEntity?,
        private val deal: NewDealEntity?,
        private val relatedContacts: List<RelatedContactEntity>,
        private val tags: List<TagEntity>,
        private val users: List<UserEntity>,
        private val calendars: List<CalendarEntity>,
        private val activityTypes: List<ActivityTypeEntity>,
        private val overdueActivities: List<ActivityEntity>,
        private val pendingProceedings: List<ProceedingEntity>,
        private val pastProceedings: List<ProceedingEntity>,
        private val fields: List<NewDealPipelineTabEntity>,
        private val standardFields: List<NewDealPipelineFieldEntity>,
        private val dataFields: List<NewDealPipelineFieldEntity>,
        private val pipelines: List<NewDealPipelineEntity>,
        private val changeLogs: List<ChangeLogEntity>,
        private val moreRelatedContactsShown: Boolean,
        private val optionsMenuVisible: Boolean,
        private val stagesVisible: Boolean,
        private val wonReasonVisible: Boolean,
        private val lostReasonVisible: Boolean,
        private val scheduleMenuVisible: Boolean,
        private val logMenuVisible: Boolean,
        private val fileAttachedSuccessfulVisible: Boolean,
        private val selectedActivityId: String?,
        private val selectedNestedActivityId: String?,
        private val selectedActivityType: ActivityType?,
        private val activityOptionsMenuVisible: Boolean,
        private val messageOptionsMenuVisible: Boolean,
        private val canRemoveThreadOrMessage: Boolean,
        private val wantRemoveActivity: Boolean,
        private val selectedFieldId: String?,
        private val selectedFieldValues: List<String>,
        private val fieldValuesVisible: Boolean,
        private val usersVisible: Boolean,
        private val privacyTypesVisible: Boolean,
        private val ownersVisible: Boolean,
        private val isLoading: Boolean,
        private val error: Throwable?
    ) {
        // Builds the list of type ids used to request or filter proceedings for this deal.
        fun getProceedingsActivityTypes(): List<String> {
            // Built-in types come first in this fixed order, as their toString() values, followed
            // by each custom type's typeId. Duplicates are kept, and an empty activityTypes yields
            // only these five.
            return listOf(
                ActivityType.Task,
                ActivityType.Call,
                ActivityType.Event,
                ActivityType.DealNote,
                ActivityType.DealThread
            ).map(ActivityType::toString) + activityTypes.map { it.typeId }
        }

        // Searches only pastProceedings, so a pending or overdue activity with this id gives null.
        // The first matching proceedingId wins, and a missing details or note also gives null.
        fun getNoteByActivityId(activityId: String): NoteEntity? =
            pastProceedings.firstOrNull { it.proceedingId == activityId }?.details?.note
    }
}
