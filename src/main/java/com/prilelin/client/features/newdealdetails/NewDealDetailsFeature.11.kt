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
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.ProceedingEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity

/**
 * activityId must be non-null or construction throws IllegalArgumentException. The same id seeds
 * both State.activityId and the actor's dealId.
 */
class NewDealDetailsFeature(
    activityId: String?,
    sideEffect: NewDealDetailsSideEffect
) : BaseFeature<Wish, Wish, Effect, State, News>(
    initialState = State(activityId = requireNotNull(activityId)),
    bootstrapper = SimpleBootstrapper(Wish.Init),
    wishToAction = { it },
    actor = Actor(
        sideEffect = sideEffect,
        dealId = requireNotNull(activityId)
    ),
    reducer = Reducer(),
    newsPublisher = NewsPublisher(),
    postProcessor = PostProcessor()
) {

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
        val error: Throwable? = null
    ) {
        // Keep this threshold equal to the take(3) below, so the toggle shows only when some
        // contacts are hidden.
        val showMoreRelatedContactsVisible: Boolean
            get() = relatedContacts.size > 3

        val visibleRelatedContacts: List<RelatedContactEntity>
            get() = if (moreRelatedContactsShown) relatedContacts else relatedContacts.take(3)

        // This is null, not empty, when no pipeline matches pipelineId or the matched pipeline has
        // no lostReasons.
        val lostReasons: List<String>?
            get() = pipelines.find { entity: NewDealPipelineEntity -> entity.pipelineId == pipelineId }?.lostReasons?.map { it.text }

        // This is empty when pipelineId matches no loaded pipeline, including before pipelines
        // arrive.
        val stages: List<NewDealStageEntity>
            get() = pipelines.find { entity: NewDealPipelineEntity -> entity.pipelineId == pipelineId }?.stages.orEmpty()

        val availableStages: List<NewDealStageEntity>
            get() = stages.filter { entity: NewDealStageEntity -> entity.isAvailable }

        // Share of available stages reached up to and including the deal's last stage.
        val stageProgress: Float
            get() {
                val stageId = deal?.lastStage?.stageId
                // indexOfFirst returns -1 when the stage is absent or lastStage is null, so adding
                // 1 turns "not found" into 0 and a match into its 1-based position.
                val index = availableStages.indexOfFirst { entity: NewDealStageEntity ->
                    entity.stageId == stageId
                } + 1

                // With 4 available stages and the last stage second among them, this gives 2 / 4 =
                // 0.5. If no stage matches, the result is 0. With no available stages it is 0f /
                // 0f, which is NaN.
                return index / availableStages.size.toFloat()
            }

        val overdueActivityTypes: List<String>
            get() {
                // Built-in types come first as their toString() values, then custom type ids.
                // Duplicates are kept.
                val typeIds = listOf(ActivityType.Task, ActivityType.Call, ActivityType.Event).map { it.toString() }
                val customTypeIds = activityTypes.map { it.typeId }
                return typeIds + customTypeIds
            }
    }
}
